package com.iflytek.home.app.utils;

import android.app.Activity;
import android.view.View;

/**
 * Pads a view that sits under a transparent status bar by the status bar's height.
 */
public final class InsetsUtils {

    private InsetsUtils() {
    }

    public static void insetsStatusBar(Activity activity, View view) {
        int statusBarHeight = ScreenUtils.getStatusBarHeight(activity);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + statusBarHeight,
                view.getPaddingRight(), view.getPaddingBottom());
        if (view.getLayoutParams() != null && view.getLayoutParams().height > 0) {
            view.getLayoutParams().height += statusBarHeight;
            view.setLayoutParams(view.getLayoutParams());
        }
    }
}
