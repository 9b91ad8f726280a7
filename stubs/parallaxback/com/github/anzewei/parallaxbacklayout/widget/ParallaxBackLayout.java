// Stand-in for ParallaxBackLayout's swipe container
// (com.github.anzewei.parallaxbacklayout.widget.ParallaxBackLayout, not served by Maven Central).
// Only what the app calls: setSlideCallback(ParallaxSlideCallback) and the callback interface;
// ParallaxHelper uses the enabled flag.
// Left out: the drag gesture. Nothing in the stand-in starts a slide, so the callback is stored but
// never invoked (the app reads an idle state, 0, until a slide reports otherwise).
package com.github.anzewei.parallaxbacklayout.widget;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

public class ParallaxBackLayout extends FrameLayout {
    @Nullable private volatile ParallaxSlideCallback slideCallback;
    private volatile boolean enableGesture = true;

    public ParallaxBackLayout(Context context) {
        super(context);
    }

    public void setSlideCallback(@Nullable ParallaxSlideCallback slideCallback) {
        this.slideCallback = slideCallback;
    }

    @Nullable
    public ParallaxSlideCallback getSlideCallback() {
        return slideCallback;
    }

    public void setEnableGesture(boolean enable) {
        this.enableGesture = enable;
    }

    public boolean isEnableGesture() {
        return enableGesture;
    }

    /** Slide progress and drag state of the layout; state 0 means idle. */
    public interface ParallaxSlideCallback {
        void onStateChanged(int state);

        void onPositionChanged(float percent);
    }
}
