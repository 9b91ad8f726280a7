/*
 * A mutable holder that fillWithData refills in place and returns, so one instance can be reused
 * as the tracked item changes. equals and hashCode use the adapter index and the view only; the
 * ListItem and the changed flag are left out, so two holders for the same index and view compare
 * equal.
 */
package com.iflytek.home.app.visibility_list.items;

import android.view.View;

/**
 * An item's adapter index, its view and its ListItem, as the visibility calculator tracks them.
 * Adapted from VideoPlayerManager's list-visibility-utils (Apache-2.0).
 */
public class ListItemData {

    /**
     * Boxed so that null can mean no index has been filled in yet.
     */
    private Integer mIndexInAdapter;
    private View mView;
    private ListItem mListItem;

    private boolean mIsVisibleItemChanged;

    /**
     * The changed flag is left as it was.
     */
    public ListItemData fillWithData(int indexInAdapter, View view, ListItem item) {
        mIndexInAdapter = indexInAdapter;
        mView = view;
        mListItem = item;
        return this;
    }

    public boolean isIndexValid() {
        return mIndexInAdapter != null;
    }

    /**
     * Unboxes the index, so it throws a NullPointerException before fillWithData has run; check
     * isIndexValid first.
     */
    public int getIndex() {
        return mIndexInAdapter;
    }

    public View getView() {
        return mView;
    }

    public ListItem getListItem() {
        return mListItem;
    }

    /**
     * Unlike isIndexValid, this also needs a view.
     */
    public boolean isAvailable() {
        return mIndexInAdapter != null && mView != null;
    }

    public void setVisibleItemChanged(boolean isDataChanged) {
        mIsVisibleItemChanged = isDataChanged;
    }

    public boolean isVisibleItemChanged() {
        return mIsVisibleItemChanged;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListItemData that = (ListItemData) o;

        if (mIndexInAdapter != null ? !mIndexInAdapter.equals(that.mIndexInAdapter) : that.mIndexInAdapter != null) return false;
        return mView != null ? mView.equals(that.mView) : that.mView == null;
    }

    @Override
    public int hashCode() {
        int result = mIndexInAdapter != null ? mIndexInAdapter.hashCode() : 0;
        result = 31 * result + (mView != null ? mView.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ListItemData{mIndexInAdapter=" + mIndexInAdapter + ", mView=" + mView
                + ", mListItem=" + mListItem + ", mIsVisibleItemChanged=" + mIsVisibleItemChanged + '}';
    }
}
