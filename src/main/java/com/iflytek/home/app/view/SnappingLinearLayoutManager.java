/*
 * A LinearLayoutManager whose smooth scrolls stop with the target row aligned to the start of the
 * list instead of the nearest edge.
 */
package com.iflytek.home.app.view;

import android.content.Context;
import android.graphics.PointF;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class SnappingLinearLayoutManager extends LinearLayoutManager {
    /**
     * A single scroller instance, reused by every smoothScrollToPosition call.
     */
    private RecyclerView.SmoothScroller smoothScroller;

    public SnappingLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);

        smoothScroller = new TopSnappedSmoothScroller(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        // The super call starts a default scroller; startSmoothScroll below replaces it with the
        // snapping one, so the later start wins.
        super.smoothScrollToPosition(recyclerView, state, position);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    /**
     * Direction comes from the enclosing manager, so the scroller follows its orientation and
     * reverse layout.
     */
    private class TopSnappedSmoothScroller extends LinearSmoothScroller {
        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return SnappingLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // Vertically the target's top edge lines up with the list's top, even when the target
            // is already partly visible; horizontal snapping keeps the default.
            return LinearSmoothScroller.SNAP_TO_START;
        }
    }
}
