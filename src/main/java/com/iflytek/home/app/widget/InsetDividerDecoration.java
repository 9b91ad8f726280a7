/*
 * getItemOffsets reserves `height` px after each item except the adapter's last, and onDraw paints
 * the divider into that gap so the items don't cover it. The divider follows each child's bottom
 * or right edge, margin and translation, so it moves with item animations.
 */
package com.iflytek.home.app.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A divider of `height` px below every item but the last, indented by startPadding px from the
 * start edge; for a horizontal list the divider is a vertical line at the item's end.
 */
public class InsetDividerDecoration extends RecyclerView.ItemDecoration {
    private final int height;
    private final int orientation;
    private final Paint paint;
    /**
     * Applied from the next draw on; it shortens the divider at its start, the left for a vertical
     * list and the top for a horizontal one.
     */
    private int startPadding;

    public InsetDividerDecoration(int height, int color, int orientation) {
        this.height = height;
        this.orientation = orientation;
        this.paint = new Paint();
        this.paint.setColor(color);
        this.paint.setStyle(Paint.Style.FILL);
    }

    public int getStartPadding() {
        return startPadding;
    }

    public void setStartPadding(int startPadding) {
        this.startPadding = startPadding;
    }

    private boolean isLast(View view, RecyclerView parent) {
        // The last item is found by adapter position: with 5 items, only position 4 gets no
        // divider.
        int position = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        return adapter != null && position == adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation != RecyclerView.HORIZONTAL) {
            outRect.set(0, 0, 0, height);
        } else {
            outRect.set(0, 0, height, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation != RecyclerView.HORIZONTAL) {
                // Starts just under the child's bottom margin, e.g. bottom 300, margin 8 and no
                // translation give a rect from 308 to 308 + height.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                int left = parent.getPaddingLeft() + startPadding;
                // Ends at the parent's right padding; the left end is moved in by startPadding.
                int right = parent.getWidth() - parent.getPaddingRight();
                canvas.drawRect(left, top, right, top + height, paint);
            } else {
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                int top = parent.getPaddingTop() + startPadding;
                int bottom = parent.getHeight() - parent.getPaddingBottom();
                canvas.drawRect(left, top, left + height, bottom, paint);
            }
        }
    }
}
