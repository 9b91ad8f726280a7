package com.iflytek.home.app.visibility_list.items;

import android.view.View;

/**
 * An item of a list that is told when it becomes the active (most visible) one and when it stops
 * being it. Adapted from VideoPlayerManager's list-visibility-utils (Apache-2.0).
 */
public interface ListItem {

    void setActive(View newActiveView, int newActiveViewPosition);

    void deactivate(View currentView, int position);
}
