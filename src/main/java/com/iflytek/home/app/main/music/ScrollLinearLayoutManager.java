/*
 * Vertical scrolling can be switched off with setScrollEnabled; while it is false,
 * canScrollVertically reports false even if the base layout manager would scroll.
 */
package com.iflytek.home.app.main.music;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class ScrollLinearLayoutManager extends LinearLayoutManager {

    /**
     * Starts true, so scrolling behaves as in the base class until turned off.
     */
    private boolean scrollEnabled = true;

    public ScrollLinearLayoutManager(Context context) {
        super(context);
    }

    public boolean canScrollVertically() {
        return this.scrollEnabled && super.canScrollVertically();
    }

    public final boolean getScrollEnabled() {
        return this.scrollEnabled;
    }

    public final void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }
}
