/*
 * Each call compares the first visible position and the top of the first child with the values
 * kept from the previous call, then stores the new ones; the listener hears a direction only when
 * it differs from the last one reported.
 */
package com.iflytek.home.app.visibility_list.scroll_utils;

import android.view.View;

/**
 * Tells from the first visible item and its top whether the list scrolls up or down.
 * Adapted from VideoPlayerManager's list-visibility-utils (Apache-2.0).
 */
public class ScrollDirectionDetector {

    private final OnDetectScrollListener mOnDetectScrollListener;

    /**
     * Both start at 0, so a first call at position 0 with top 0 reports nothing.
     */
    private int mOldTop;
    private int mOldFirstVisibleItem;

    /**
     * Starts as null, so the first direction detected, UP included, is reported.
     */
    private ScrollDirection mOldScrollDirection = null;

    public ScrollDirectionDetector(OnDetectScrollListener onDetectScrollListener) {
        mOnDetectScrollListener = onDetectScrollListener;
    }

    public interface OnDetectScrollListener {
        void onDetectedScrollDirection(ScrollDirection scrollDirection);
    }

    public enum ScrollDirection {
        UP, DOWN
    }

    public void onDetectedListScroll(ItemsPositionGetter itemsPositionGetter, int firstVisibleItem) {
        View view = itemsPositionGetter.getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        // Same first item: a top that moved down means UP and one that moved up means DOWN, e.g.
        // top -20 then -50 reports DOWN; an equal top reports nothing.
        if (firstVisibleItem == mOldFirstVisibleItem) {
            if (top > mOldTop) {
                onScrollUp();
            } else if (top < mOldTop) {
                onScrollDown();
            }
        } else {
            // A different first item: a smaller position means UP, a larger one DOWN.
            if (firstVisibleItem < mOldFirstVisibleItem) {
                onScrollUp();
            } else {
                onScrollDown();
            }
        }

        mOldTop = top;
        mOldFirstVisibleItem = firstVisibleItem;
    }

    private void onScrollDown() {
        if (mOldScrollDirection != ScrollDirection.DOWN) {
            mOldScrollDirection = ScrollDirection.DOWN;
            mOnDetectScrollListener.onDetectedScrollDirection(ScrollDirection.DOWN);
        }
    }

    private void onScrollUp() {
        if (mOldScrollDirection != ScrollDirection.UP) {
            mOldScrollDirection = ScrollDirection.UP;
            mOnDetectScrollListener.onDetectedScrollDirection(ScrollDirection.UP);
        }
    }
}
