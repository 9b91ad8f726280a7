/*
 * Each onScrolled call first feeds the first visible position to the direction detector, which
 * calls back into onDetectedScrollDirection, and only then hands the position getter to the
 * subclass while the state is dragging or settling. mScrollDirection therefore already holds the
 * latest direction when onStateTouchScroll runs; in the idle state nothing is recalculated.
 */
package com.iflytek.home.app.visibility_list.calculator;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.visibility_list.scroll_utils.ItemsPositionGetter;
import com.iflytek.home.app.visibility_list.scroll_utils.ScrollDirectionDetector;

/**
 * Follows the scroll direction and, while the list is dragged or settling, lets the subclass
 * recalculate the active item. onScrolled takes the RecyclerView scroll state.
 * Adapted from VideoPlayerManager's list-visibility-utils (Apache-2.0).
 */
public abstract class BaseItemsVisibilityCalculator implements ListItemsVisibilityCalculator,
        ScrollDirectionDetector.OnDetectScrollListener {

    private final ScrollDirectionDetector mScrollDirectionDetector = new ScrollDirectionDetector(this);

    protected final ItemsPositionGetter mPositionGetter;

    /**
     * UP until the detector reports its first direction.
     */
    protected ScrollDirectionDetector.ScrollDirection mScrollDirection = ScrollDirectionDetector.ScrollDirection.UP;

    public BaseItemsVisibilityCalculator(ItemsPositionGetter positionGetter) {
        mPositionGetter = positionGetter;
    }

    @Override
    public void onScrolled(int scrollState) {
        int firstVisiblePosition = mPositionGetter.getFirstVisiblePosition();
        // Runs before the switch so the direction is current when the subclass is called.
        mScrollDirectionDetector.onDetectedListScroll(mPositionGetter, firstVisiblePosition);

        switch (scrollState) {
            case RecyclerView.SCROLL_STATE_DRAGGING:
            case RecyclerView.SCROLL_STATE_SETTLING:
                onStateTouchScroll(mPositionGetter);
                break;
            case RecyclerView.SCROLL_STATE_IDLE:
            default:
                break;
        }
    }

    /**
     * Called from onScrolled only for the dragging and settling states.
     */
    protected abstract void onStateTouchScroll(ItemsPositionGetter itemsPositionGetter);

    @Override
    public void onDetectedScrollDirection(ScrollDirectionDetector.ScrollDirection scrollDirection) {
        mScrollDirection = scrollDirection;
    }

    public abstract void onStateLost();
}
