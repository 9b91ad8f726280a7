package com.iflytek.home.app.visibility_list.scroll_utils;

import android.view.View;

/**
 * Positions and child views of a list, whatever the list widget is.
 * Adapted from VideoPlayerManager's list-visibility-utils (Apache-2.0).
 */
public interface ItemsPositionGetter {

    View getChildAt(int position);

    int indexOfChild(View view);

    int getChildCount();

    int getLastVisiblePosition();

    int getFirstVisiblePosition();
}
