package com.iflytek.home.app.widget;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider of `height` px at the bottom of each child's decorated bounds and reserves the same
 * height below every item.
 */
public final class PopupDividerDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    private final GradientDrawable mDivider;
    private final Rect mBounds;
    private final int offset;

    public PopupDividerDecoration(int height, int dividerColor, int offset) {
        this.height = height;
        this.offset = offset;

        mDivider = new GradientDrawable();
        mBounds = new Rect();
        mDivider.setColor(ColorStateList.valueOf(dividerColor));
        // The intrinsic height set here is what drawVertical uses for each divider's top edge.
        // The width stays 0 because bounds are set on every draw.
        mDivider.setSize(0, this.height);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item gets this bottom gap, including the last `offset` children that get no
        // divider.
        outRect.set(0, 0, 0, height);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() != null) {
            drawVertical(c, parent);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        // Paired with the restore below so the padding clip does not leak into later drawing on
        // this canvas.
        canvas.save();
        final int left;
        final int right;

        // With clipToPadding on, dividers span only the padded width and are clipped so scrolled
        // items don't paint into the padding.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(), right,
                    parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        // The last `offset` children get no divider drawn
        final int childCount = parent.getChildCount() - offset;
        // Counts only attached children, so "last" means last on screen, not last in the adapter.
        // With 10 visible and offset 1, 9 dividers are drawn. If offset is at least the child
        // count, none are drawn.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            // Adding translationY keeps the divider moving with items during animations.
            final int bottom = mBounds.bottom + Math.round(child.getTranslationY());
            final int top = bottom - mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
        canvas.restore();
    }
}
