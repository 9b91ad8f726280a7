/*
 * Callback that reports an int state for a child view within its parent.
 */
package com.iflytek.home.app.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * item状态改变
 */
public interface OnItemStateChangedListener {

    void onItemStateChanged(ViewGroup parent, View view, int state);
}
