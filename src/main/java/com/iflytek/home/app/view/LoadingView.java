/*
 * Shows an inflated header whose inner image slides back and forth inside its container as a
 * loading indicator. Two ObjectAnimators on translationX run in turn: each one's end listener
 * starts the other, so start() gives an endless ping-pong until stop() cancels both. The travel
 * distance depends on the laid-out widths, so onLayout keeps both animators' ranges in step with
 * it. reset() puts the image back at translation 0.
 */
package com.iflytek.home.app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.iflytek.home.app.R;
import com.iflytek.home.app.utils.ScreenUtils;

/**
 * Loading
 */
public final class LoadingView extends FrameLayout {
    /**
     * A single interpolator instance shared by both animators.
     */
    private final FastOutSlowInInterpolator FASTOUTSLOWININTERPOLATOR = new FastOutSlowInInterpolator();
    private FrameLayout innerContent;
    private ImageView innerLoadingView;
    /**
     * The last travel width given to the animators; onLayout compares against it to skip needless
     * updates.
     */
    private int translationWidth;
    /**
     * Moves translationX from 0 to -translationWidth; toLeft runs the same range in reverse.
     */
    private ObjectAnimator toRight;
    private ObjectAnimator toLeft;

    public LoadingView(@NonNull Context context) {
        super(context);
        initView();
    }

    public LoadingView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public LoadingView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.home_app_header, this, false);
        innerLoadingView = view.findViewById(R.id.inner_loading_view);
        innerContent = view.findViewById(R.id.inner_content);
        addView(view);
        // Before the first layout both widths read 0, so this gives minus 10dp; onLayout replaces
        // it once real sizes are known.
        int width = travelWidth();
        translationWidth = width;
        toRight = ObjectAnimator.ofFloat(innerLoadingView, "translationX", 0f, (float) -width);
        toLeft = ObjectAnimator.ofFloat(innerLoadingView, "translationX", (float) -width, 0f);
    }

    /**
     * The room left for the image inside the container, less a 10dp gap; for example, 300px
     * content, a 60px image and 30px for 10dp give 210px.
     */
    private int travelWidth() {
        return innerContent.getWidth() - innerLoadingView.getWidth() - ScreenUtils.dpToPx(10);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = travelWidth();
        // Touches the animators only when the width has changed since the last layout.
        if (width != translationWidth) {
            translationWidth = width;
            toRight.setFloatValues(0f, (float) -width);
            toLeft.setFloatValues((float) -width, 0f);
        }
    }

    /**
     * Puts the image at translation 0, the start of toRight and the end of toLeft; it does not
     * stop the animators.
     */
    public final void reset() {
        innerLoadingView.setTranslationX(0f);
    }

    public final void start() {
        toRight.setDuration(300L);
        toRight.setInterpolator(FASTOUTSLOWININTERPOLATOR);
        toLeft.setDuration(300L);
        toLeft.setInterpolator(FASTOUTSLOWININTERPOLATOR);
        // Clears the listeners from earlier start calls, so repeated starts don't stack extra
        // chain listeners that would launch parallel loops.
        toRight.removeAllListeners();
        toLeft.removeAllListeners();
        toRight.addListener(
                new AnimatorListenerAdapter() {

                    // cancel() also fires onAnimationEnd, so this flag keeps a cancelled animator
                    // from starting its partner; it is cleared on each fresh start.
                    private boolean mCanceled;

                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        mCanceled = true;
                    }

                    public void onAnimationEnd(Animator animation) {
                        if (!mCanceled) {
                            toLeft.start();
                        }
                    }

                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mCanceled = false;
                    }
                }
        );
        toLeft.addListener(
                new AnimatorListenerAdapter() {

                    private boolean mCanceled;

                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        mCanceled = true;
                    }

                    public void onAnimationEnd(Animator animation) {
                        if (!mCanceled) {
                            toRight.start();
                        }
                    }

                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        mCanceled = false;
                    }
                }
        );
        toRight.start();
    }

    /**
     * Cancelling both sets their flags, so neither end callback restarts the chain; the image
     * stays at its current translation.
     */
    public final void stop() {
        toRight.pause();
        toRight.cancel();
        toLeft.pause();
        toLeft.cancel();
    }
}
