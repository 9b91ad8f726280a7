/*
 * Draws a row of page indicators in a RecyclerView: position 0 is a plus icon and every other
 * position is a round dot. indicatorSize sets how many rows exist and selectedIndex marks the
 * current page; after construction both change only through updateItemCount and
 * updateSelectedItem, which rebind every row. Two GradientDrawable instances, built once in the
 * constructor, are shared by all dot rows and differ only in colour.
 */
package com.iflytek.home.app.main.account.device;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.iflytek.home.app.R;
import com.iflytek.home.app.utils.ScreenUtils;

import kotlin.jvm.internal.Intrinsics;

public final class IndicatorAdapter extends RecyclerView.Adapter<IndicatorAdapter.IndicatorHolder> {
    private final Context context;
    private int indicatorSize;
    private GradientDrawable selectedIndicator;
    /**
     * Starts at 1, so a freshly built adapter highlights the first dot rather than the plus icon.
     */
    private int selectedIndex;
    private GradientDrawable unSelectedIndicator;

    public static final class IndicatorHolder extends RecyclerView.ViewHolder {
        private final ImageView ivIndicator;

        public IndicatorHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            ivIndicator = (ImageView) itemView.findViewById(R.id.iv_indicator);
        }

        public final ImageView getIvIndicator() {
            return this.ivIndicator;
        }
    }

    @Override
    public int getItemCount() {
        return this.indicatorSize;
    }

    @Override
    public void onBindViewHolder(IndicatorHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // With zero or one row the single row is always the selected plus icon, whatever
        // selectedIndex holds.
        if (indicatorSize <= 1) {
            holder.getIvIndicator().setImageResource(R.drawable.ic_indicator_plus_selected);
        } else if (position == 0) {
            if (selectedIndex == 0) {
                holder.getIvIndicator().setImageResource(R.drawable.ic_indicator_plus_selected);
            } else {
                holder.getIvIndicator().setImageResource(R.drawable.ic_indicator_plus_default);
            }
        } else if (selectedIndex == position) {
            holder.getIvIndicator().setImageDrawable(selectedIndicator);
        } else {
            holder.getIvIndicator().setImageDrawable(unSelectedIndicator);
        }
    }

    @Override
    public IndicatorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View view = LayoutInflater.from(context).inflate(R.layout.item_indicator, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        return new IndicatorHolder(view);
    }

    public final void updateItemCount(int itemCount, int selectedId) {
        indicatorSize = itemCount;
        selectedIndex = selectedId;
        // A full rebind is needed because a new count or selection changes icons at more than one
        // position.
        notifyDataSetChanged();
    }

    public final void updateSelectedItem(int selectedId) {
        selectedIndex = selectedId;
        // Rebinds every row so both the previously selected and the newly selected position
        // redraw.
        notifyDataSetChanged();
    }

    public IndicatorAdapter(Context context, int indicatorSize) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.context = context;
        this.indicatorSize = indicatorSize;
        unSelectedIndicator = new GradientDrawable();
        selectedIndicator = new GradientDrawable();
        selectedIndex = 1;
        // One pixel size serves as width and height of both drawables, so each oval is drawn as a
        // circle.
        int unSelectedSize = ScreenUtils.dpToPx(8);
        unSelectedIndicator.setSize(unSelectedSize, unSelectedSize);
        // Both dots are 8 dp, so only colour tells them apart.
        unSelectedIndicator.setShape(GradientDrawable.OVAL);
        unSelectedIndicator.setColor(ContextCompat.getColor(context, R.color.grey_300));
        selectedIndicator.setSize(unSelectedSize, unSelectedSize);
        selectedIndicator.setShape(GradientDrawable.OVAL);
        selectedIndicator.setColor(ContextCompat.getColor(context, R.color.campus_blue));
    }

    /**
     * When bit value 2 of mask is set, the indicatorSize argument is ignored and 0 is used, so the
     * adapter starts with no rows; other bits change nothing here.
     */
    public /* synthetic */ IndicatorAdapter(Context context, int indicatorSize, int mask) {
        this(context, (mask & 2) != 0 ? 0 : indicatorSize);
    }
}
