// Stand-in for Fragmentation's swipe-back fragment
// (me.yokeyword.fragmentation_swipeback.SwipeBackFragment, not served by Maven Central).
// Left out: the swipe gesture. attachToSwipeBack(view) returns the view unchanged, so a
// SwipeBackFragment behaves as a plain SupportFragment and is closed by back/pop only.
package me.yokeyword.fragmentation_swipeback;

import android.view.View;

import me.yokeyword.fragmentation.SupportFragment;

public class SwipeBackFragment extends SupportFragment {
    /** Returns the content view; no swipe layout is wrapped around it. */
    public View attachToSwipeBack(View view) {
        return view;
    }
}
