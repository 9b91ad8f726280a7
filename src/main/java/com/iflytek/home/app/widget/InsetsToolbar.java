package com.iflytek.home.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

/**
 * A Toolbar that sits under a transparent status bar; the screens pad it with
 * InsetsUtils.insetsStatusBar.
 */
public class InsetsToolbar extends Toolbar {

    public InsetsToolbar(Context context) {
        super(context);
    }

    public InsetsToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsetsToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
