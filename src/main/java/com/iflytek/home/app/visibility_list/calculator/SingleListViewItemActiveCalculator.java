/*
 * Keeps one list row active at a time. During touch scrolling it compares only the current item
 * with its neighbour in the scroll direction and hands over at the 70% threshold; once scrolling
 * goes idle it scans the visible children for the most visible row. mCurrentItem holds the chosen
 * candidate and its changed flag, mPreActiveItem holds the item last given to
 * activateNewCurrentItem, and callers deactivate the old item before activeCurrentItem moves the
 * candidate into mPreActiveItem. Scroll direction and the position getter come from the base
 * class.
 */
package com.iflytek.home.app.visibility_list.calculator;

import android.view.View;

import com.iflytek.home.app.visibility_list.items.ListItem;
import com.iflytek.home.app.visibility_list.items.ListItemData;
import com.iflytek.home.app.visibility_list.scroll_utils.ItemsPositionGetter;
import com.iflytek.home.app.visibility_list.scroll_utils.ItemsProvider;

/**
 * {@link ListItemsVisibilityCalculator} that keeps a single active item
 * by calculating the current most visible item
 */
public class SingleListViewItemActiveCalculator
        extends BaseItemsVisibilityCalculator {
    private static final String TAG = "ListViewItemActiveCal";
    private static final boolean SHOW_LOGS = false;
    /**
     * Visibility threshold in percent; the touch handover uses < and >= against it, while the idle
     * scan needs strictly more than it.
     */
    private static final int INACTIVE_LIST_ITEM_VISIBILITY_PERCENTS = 70;

    public interface Callback<T extends ListItem> {
        void deactivateCurrentItem(T view, View itemView, int inactiveItemPosition);

        void activateNewCurrentItem(T view, View itemView, int activeItemPosition);
    }

    /**
     * Both ListItemData objects are created once and refilled in place, so their identity never
     * changes and only their contents move.
     */
    private final Callback<ListItem> mCallback;
    private final ItemsProvider mItemsProvider;
    private final ListItemData mCurrentItem = new ListItemData();
    private final ListItemData mPreActiveItem = new ListItemData();

    public SingleListViewItemActiveCalculator(ItemsProvider provider,
            ItemsPositionGetter positionGetter) {
        this(new DefaultSingleItemCalculatorCallback(), provider, positionGetter);
    }

    public SingleListViewItemActiveCalculator(Callback<ListItem> callback,
            ItemsProvider provider,
            ItemsPositionGetter positionGetter) {
        super(positionGetter);
        mCallback = callback;
        mItemsProvider = provider;
    }

    @Override
    protected void onStateTouchScroll(ItemsPositionGetter positionGetter) {
        calculateActiveItem(positionGetter, mCurrentItem);

        // check that we have new item to set as current and it differs from pre selected item
        if (mCurrentItem.isVisibleItemChanged() && !mPreActiveItem.equals(mCurrentItem)) {
            // The previous item is deactivated before the new one is activated; unlike the idle
            // path this runs without an isAvailable check, and the default callback skips a null
            // list item.
            mCallback.deactivateCurrentItem(mPreActiveItem.getListItem(), mPreActiveItem.getView(), mPreActiveItem.getIndex());
            activeCurrentItem(mCurrentItem);
        }
    }

    /**
     * Runs the full scan instead of the neighbour check; the idle path throws a RuntimeException
     * unless the scroll direction is UP or DOWN.
     */
    @Override
    public void onScrollStateIdle() {
        int firstVisiblePosition = mPositionGetter.getFirstVisiblePosition();
        int lastVisiblePosition = mPositionGetter.getLastVisiblePosition();

        calculateMostVisibleItem(mPositionGetter, firstVisiblePosition, lastVisiblePosition);

        // check that we have new item to set as current and it differs from pre selected item
        if (mCurrentItem.isVisibleItemChanged() && !mPreActiveItem.equals(mCurrentItem)) {
            // The check skips a deactivate callback when nothing has been activated yet, for
            // example on the first idle after a reset.
            if (mPreActiveItem.isAvailable()) {
                mCallback.deactivateCurrentItem(mPreActiveItem.getListItem(), mPreActiveItem.getView(),
                        mPreActiveItem.getIndex());
            }
            activeCurrentItem(mCurrentItem);
        }
    }

    /**
     * Only mCurrentItem is deactivated here; both holders are then emptied so the next pass starts
     * with nothing active.
     */
    @Override
    public void onStateLost() {
        if (mCurrentItem.isAvailable()) {
            mCallback.deactivateCurrentItem(mCurrentItem.getListItem(), mCurrentItem.getView(),
                    mCurrentItem.getIndex());
        }
        // Index 0 with a null view and item yields 0 percent visibility in later calculations, so
        // no handover happens until the idle scan picks a row.
        mCurrentItem.fillWithData(0, null, null);
        mPreActiveItem.fillWithData(0, null, null);
    }

    /**
     * Copies into the shared mCurrentItem instead of keeping the passed object, because the
     * candidates are fresh objects that other methods never see.
     */
    private void setCurrentItem(ListItemData itemData) {
        int index = itemData.getIndex();
        View view = itemData.getView();
        ListItem listItem = itemData.getListItem();

        mCurrentItem.fillWithData(index, view, listItem);
        // The flag marks a pending change that the callers act on; activeCurrentItem clears it.
        mCurrentItem.setVisibleItemChanged(true);
    }

    /**
     * Both callers pass mCurrentItem, so clearing its flag stops the same item from being
     * activated again on the next pass.
     */
    private void activeCurrentItem(ListItemData itemData) {
        int index = itemData.getIndex();
        View view = itemData.getView();
        ListItem listItem = itemData.getListItem();

        mPreActiveItem.fillWithData(itemData.getIndex(), itemData.getView(), listItem);

        mCallback.activateNewCurrentItem(listItem, view, index);
        itemData.setVisibleItemChanged(false);
    }

    /**
     * Switches only when the old item has dropped below 70% and its neighbour reached 70%; for
     * example old 65 and next 72 switch, while old 75 keeps the item whatever the neighbour shows.
     */
    private void calculateActiveItem(ItemsPositionGetter itemsPositionGetter, ListItemData oldData) {
        int oldDataPercents = VisibilityPercentsCalculator.getVisibilityPercents(oldData.getView(),
                oldData.getListItem());

        ListItemData possibleNewData = new ListItemData();
        // For any other direction possibleNewData stays empty, its null view scores 0, and nothing
        // changes.
        switch (mScrollDirection) {
            case DOWN:
                findNextItem(itemsPositionGetter, oldData, possibleNewData);
                break;
            case UP:
                findPreviousItem(itemsPositionGetter, oldData, possibleNewData);
                break;
            default:
                break;
        }

        int newDataPercents = VisibilityPercentsCalculator.getVisibilityPercents(possibleNewData.getView(),
                possibleNewData.getListItem());

        boolean changeCurrentItem = enoughPercentsForDeactivation(oldDataPercents, newDataPercents);
        if (changeCurrentItem && possibleNewData.isAvailable()) {
            setCurrentItem(possibleNewData);
        }
    }

    /**
     * With a threshold of 70, the pair 69 and 70 returns true, and 70 and 90 returns false.
     */
    private boolean enoughPercentsForDeactivation(int currentItemPercent, int nextPositionPercent) {
        return currentItemPercent < INACTIVE_LIST_ITEM_VISIBILITY_PERCENTS
                && nextPositionPercent >= INACTIVE_LIST_ITEM_VISIBILITY_PERCENTS;
    }

    /**
     * Assumes the child after the old view holds the next adapter position; newData stays empty
     * when the old index is invalid, the old item is the last one, its view is not attached, or no
     * next child exists.
     */
    private void findNextItem(ItemsPositionGetter itemsPositionGetter, ListItemData oldData,
            ListItemData newData) {
        if (oldData.isIndexValid()) {
            int nextPosition = oldData.getIndex() + 1;
            if (nextPosition < mItemsProvider.listItemSize()) {
                // The child index is looked up from the view, since child indexes and adapter
                // positions differ while rows are recycled.
                int childViewIndex = itemsPositionGetter.indexOfChild(oldData.getView());
                if (childViewIndex >= 0) {
                    int nextIndex = childViewIndex + 1;
                    View nextView = itemsPositionGetter.getChildAt(nextIndex);
                    if (nextView != null) {
                        newData.fillWithData(nextPosition, nextView, mItemsProvider.getListItem(nextPosition));
                    }
                }
            }
        }
    }

    private void findPreviousItem(ItemsPositionGetter itemsPositionGetter, ListItemData oldData,
            ListItemData newData) {
        if (oldData.isIndexValid()) {
            int nextPosition = oldData.getIndex() - 1;

            if (nextPosition >= 0) {
                int childViewIndex = itemsPositionGetter.indexOfChild(oldData.getView());
                // Requiring a child index above 0 keeps childViewIndex - 1 from going negative.
                if (childViewIndex > 0) {
                    int nextIndex = childViewIndex - 1;
                    View nextView = itemsPositionGetter.getChildAt(nextIndex);
                    newData.fillWithData(nextPosition, nextView, mItemsProvider.getListItem(nextPosition));
                }
            }
        }
    }

    /**
     * Builds the starting candidate for the idle scan: moving DOWN it is the first visible
     * position, moving UP it is the last visible position, or the first one when last is negative.
     */
    private ListItemData getMockCurrentItem(ItemsPositionGetter positionGetter, int firstVPosition,
            int lastVPosition) {
        ListItemData mockActiveNewItem;
        int topVisibleItemPosition;
        int mostTopItemPosition;
        switch (mScrollDirection) {
            case DOWN:
                topVisibleItemPosition = firstVPosition;
                // Subtracting the visible count from the child count skips extra attached
                // children; for example 7 children with first 10 and last 14 give 5 visible rows
                // and child index 2.
                mostTopItemPosition =
                        positionGetter.getChildCount() - (lastVPosition - firstVPosition + 1);
                mockActiveNewItem = new ListItemData().fillWithData(topVisibleItemPosition,
                        positionGetter.getChildAt(mostTopItemPosition),
                        mItemsProvider.getListItem(topVisibleItemPosition));
                break;

            case UP:
                // Moving UP the candidate view is always the last attached child.
                topVisibleItemPosition =
                        lastVPosition < 0 ? firstVPosition : lastVPosition;
                mockActiveNewItem = new ListItemData().fillWithData(topVisibleItemPosition,
                        positionGetter.getChildAt(positionGetter.getChildCount() - 1),
                        mItemsProvider.getListItem(topVisibleItemPosition));
                break;

            default:
                throw new RuntimeException("not handled mScrollDirection " + mScrollDirection);
        }
        return mockActiveNewItem;
    }

    /**
     * The candidate's own percentage is the bar the scan must beat; mCurrentItem is updated only
     * when the scan result differs from it.
     */
    private void calculateMostVisibleItem(ItemsPositionGetter itemsPositionGetter, int firstVPosition,
            int lastVPosition) {
        ListItemData newData = getMockCurrentItem(itemsPositionGetter, firstVPosition, lastVPosition);
        int mostVisibleItemPercents = VisibilityPercentsCalculator.getVisibilityPercents(newData.getView(),
                newData.getListItem());

        switch (mScrollDirection) {
            case UP:
                bottomToTopMostVisibleItem(itemsPositionGetter, mostVisibleItemPercents, newData);
                break;

            case DOWN:
                topToBottomMostVisibleItem(itemsPositionGetter, mostVisibleItemPercents, newData);
                break;

            default:
                throw new RuntimeException("not handled mScrollDirection " + mScrollDirection);
        }

        if (newData.isVisibleItemChanged()) {
            setCurrentItem(newData);
        }
    }

    private void topToBottomMostVisibleItem(ItemsPositionGetter positionGetter,
            int mostVisibleItemPercents, ListItemData output) {

        int firstViewPosition = positionGetter.getFirstVisiblePosition();
        // The scan starts at the candidate's child index, so children before the candidate are
        // never scored.
        int childIndex = positionGetter.indexOfChild(output.getView());
        // run from top to bottom
        for (int listItemPosition = firstViewPosition, i = childIndex; i < positionGetter.getChildCount(); listItemPosition++, i++) {
            ListItem listItem = mItemsProvider.getListItem(listItemPosition);
            View view = positionGetter.getChildAt(i);
            int percents = VisibilityPercentsCalculator.getVisibilityPercents(view, listItem);

            // Strictly greater than both the running best and 70, so on a tie the upper row wins;
            // with a baseline of 40 and rows at 80, 95 and 90 the result is the 95 row.
            if (percents > mostVisibleItemPercents
                    && percents > INACTIVE_LIST_ITEM_VISIBILITY_PERCENTS) {
                mostVisibleItemPercents = percents;
                output.fillWithData(listItemPosition, view, listItem);
            }
        }

        // The changed flag is set by comparing the scan result with mCurrentItem, so rescanning an
        // unchanged list reports no change.
        output.setVisibleItemChanged(!mCurrentItem.equals(output));
    }

    /**
     * The mirror of the downward scan, walking back from the last visible position and the
     * candidate child to child 0, so ties keep the lower row.
     */
    private void bottomToTopMostVisibleItem(ItemsPositionGetter positionGetter,
            int mostVisibleItemPercents, ListItemData output) {
        int lastViewPosition = positionGetter.getLastVisiblePosition();

        int childIndex = positionGetter.indexOfChild(output.getView());
        // run from bottom to top
        for (int listItemPosition = lastViewPosition, i = childIndex; i >= 0; listItemPosition--, i--) {
            // Position and child index fall together, so the item and the view stay paired only
            // while children map one-to-one to consecutive positions.
            ListItem listItem = mItemsProvider.getListItem(listItemPosition);
            View view = positionGetter.getChildAt(i);
            int percents = VisibilityPercentsCalculator.getVisibilityPercents(view, listItem);

            if (percents > mostVisibleItemPercents
                    && percents > INACTIVE_LIST_ITEM_VISIBILITY_PERCENTS) {
                mostVisibleItemPercents = percents;
                output.fillWithData(listItemPosition, view, listItem);
            }
        }

        output.setVisibleItemChanged(!mCurrentItem.equals(output));
    }
}
