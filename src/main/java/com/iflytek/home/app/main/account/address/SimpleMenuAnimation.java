/*
 * A single static call installs the background on the foreground view. It then runs a 200 ms
 * animation from 0 to 1 that recomputes a clip rectangle and the elevation on every frame.
 */
package com.iflytek.home.app.main.account.address;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.View;

import moe.shizuku.preference.simplemenu.CustomBoundsDrawable;

/**
 * The menu's enter animation: the visible part of the menu grows from the start rectangle to its
 * full size while it rises to its elevation.
 */
final class SimpleMenuAnimation {
    private static final long DURATION = 200;

    private SimpleMenuAnimation() {
    }

    static void startEnterAnimation(View foreground, CustomBoundsDrawable background, int width, int height,
            int centerX, int centerY, Rect start, int itemHeight, int elevation, int selectedIndex) {
        foreground.setBackground(background);
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(animation -> {
            float f = (float) animation.getAnimatedValue();
            // Each edge moves linearly. With start (40, 100, 200, 140), itemHeight 48, width 300
            // and height 400, at f = 0.5 the bounds are (20, 50, 250, 274). The bottom starts 48
            // below the top and is truncated to an int.
            Rect bounds = new Rect(
                    (int) (start.left * (1 - f)),
                    (int) (start.top * (1 - f)),
                    (int) (start.right + (width - start.right) * f),
                    (int) (start.top + Math.max(itemHeight, start.height()) + (height - start.top - Math.max(itemHeight, start.height())) * f));
            foreground.setClipBounds(bounds);
            foreground.setElevation(elevation * f);
        });
        animator.start();
    }
}
