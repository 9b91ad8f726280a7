/*
 * Callback for a click on a child view, with its parent and position.
 */
package com.iflytek.home.app.view;

import android.view.View;
import android.view.ViewGroup;

public interface OnItemClickListener {
    void onItemClick(ViewGroup parent, View view, int position);
}
