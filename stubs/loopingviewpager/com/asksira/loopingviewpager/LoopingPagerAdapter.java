// Stand-in for com.asksira.loopingviewpager.LoopingPagerAdapter (asksira/LoopingViewPager, not
// served by Maven Central): only the members this app calls.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter over a list. When infinite, the pager holds two extra pages: page 0 shows the
 * last item and page count+1 shows the first, so LoopingViewPager can jump round the ends. Views
 * are recycled per view type.
 */
public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

    protected Context context;
    protected List<T> itemList;
    protected boolean isInfinite;
    private final SparseArray<View> viewCache = new SparseArray<>();

    public LoopingPagerAdapter(Context context, List<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList == null ? new ArrayList<T>() : itemList;
        this.isInfinite = isInfinite;
    }

    protected abstract View inflateView(int viewType, ViewGroup container, int listPosition);

    protected abstract void bindView(View convertView, int listPosition, int viewType);

    protected int getItemViewType(int listPosition) {
        return 0;
    }

    public T getItem(int listPosition) {
        if (listPosition >= 0 && listPosition < itemList.size()) {
            return itemList.get(listPosition);
        }
        return null;
    }

    public int getListCount() {
        return itemList.size();
    }

    public boolean isInfinite() {
        return isInfinite && itemList.size() > 1;
    }

    /**
     * The pager position of the last real item.
     */
    public int getLastItemPosition() {
        return isInfinite() ? itemList.size() : itemList.size() - 1;
    }

    /**
     * The list position a pager position shows.
     */
    public int getListPosition(int position) {
        if (!isInfinite()) return position;
        int count = itemList.size();
        if (position == 0) return count - 1;
        if (position == count + 1) return 0;
        return position - 1;
    }

    @Override
    public int getCount() {
        return isInfinite() ? itemList.size() + 2 : itemList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int listPosition = getListPosition(position);
        int viewType = getItemViewType(listPosition);
        View convertView = viewCache.get(viewType);
        if (convertView == null) {
            convertView = inflateView(viewType, container, listPosition);
        } else {
            viewCache.remove(viewType);
        }
        bindView(convertView, listPosition, viewType);
        container.addView(convertView);
        return convertView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        // The list may have shrunk under an adapter being replaced: a view of a gone item is dropped.
        if (getItem(getListPosition(position)) != null) {
            viewCache.put(getItemViewType(getListPosition(position)), view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
