/*
 * Visible positions come from the LinearLayoutManager, which reports adapter positions, while
 * child lookups take indices among the attached child views; getChildAt goes through the layout
 * manager, and indexOfChild and getChildCount through the RecyclerView.
 */
package com.iflytek.home.app.visibility_list.scroll_utils;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemsPositionGetter for a RecyclerView with a LinearLayoutManager.
 * Adapted from VideoPlayerManager's list-visibility-utils (Apache-2.0).
 */
public class RecyclerViewItemPositionGetter implements ItemsPositionGetter {

    private final LinearLayoutManager mLayoutManager;
    private final RecyclerView mRecyclerView;

    public RecyclerViewItemPositionGetter(LinearLayoutManager layoutManager, RecyclerView recyclerView) {
        mLayoutManager = layoutManager;
        mRecyclerView = recyclerView;
    }

    @Override
    public View getChildAt(int position) {
        // position is an index among attached children, so 0 is the top attached view, not adapter
        // item 0.
        return mLayoutManager.getChildAt(position);
    }

    @Override
    public int indexOfChild(View view) {
        return mRecyclerView.indexOfChild(view);
    }

    @Override
    public int getChildCount() {
        return mRecyclerView.getChildCount();
    }

    @Override
    public int getLastVisiblePosition() {
        // Returns RecyclerView.NO_POSITION (-1) when no item is visible, as
        // getFirstVisiblePosition does.
        return mLayoutManager.findLastVisibleItemPosition();
    }

    @Override
    public int getFirstVisiblePosition() {
        return mLayoutManager.findFirstVisibleItemPosition();
    }
}
