/*
 * Long-click callback for a child view at a position in its parent, returning a boolean.
 */
package com.iflytek.home.app.view;

import android.view.View;
import android.view.ViewGroup;

public interface OnItemLongClickListener {
    boolean onItemLongClick(ViewGroup parent, View view, int position);
}
