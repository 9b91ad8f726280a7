/*
 * Draws a centered row of small rounded bars, one per page, with exactly one bar highlighted.
 * addIndicators rebuilds the row after a 350 ms delay and then highlights the first bar, and
 * setCurrentIndicator repaints every bar from the images list. All bars share the same two
 * GradientDrawable instances, so changing a drawable changes every bar that shows it.
 */
package com.iflytek.home.app.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.iflytek.home.app.utils.ScreenUtils;

import java.util.ArrayList;

public final class PagerIndicator extends LinearLayout {
    /**
     * Bars in child order; setCurrentIndicator indexes into this list, so it must stay in step
     * with the child views.
     */
    private ArrayList<ImageView> images;
    private int indicatorWidth;
    private int indicatorHeight;
    private int imagePadding;
    /**
     * Unselected bars use the #66ffffff ARGB color and selected bars use opaque white; both are
     * built once in the constructor.
     */
    private GradientDrawable unSelectedIndicator;
    private GradientDrawable selectedIndicator;

    public PagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.images = new ArrayList<>();
        this.unSelectedIndicator = new GradientDrawable();
        this.selectedIndicator = new GradientDrawable();
        // The bars sit centered in a single row.
        this.setOrientation(LinearLayout.HORIZONTAL);
        this.setGravity(Gravity.CENTER);
        // Each bar is 12x2 dp inside 4 dp padding on every side, so one ImageView takes 20x10 dp
        // and three bars make a 60 dp wide row.
        this.indicatorWidth = ScreenUtils.dpToPx(12);
        this.indicatorHeight = ScreenUtils.dpToPx(2);
        this.imagePadding = ScreenUtils.dpToPx(4);
        this.unSelectedIndicator.setSize(this.indicatorWidth, this.indicatorHeight);
        this.unSelectedIndicator.setShape(GradientDrawable.RECTANGLE);
        this.unSelectedIndicator.setColor(Color.parseColor("#66ffffff"));
        // A 1 dp radius is half the 2 dp height, so both ends of a bar are fully rounded.
        this.unSelectedIndicator.setCornerRadius((float) ScreenUtils.dpToPx(1));
        this.selectedIndicator.setSize(this.indicatorWidth, this.indicatorHeight);
        this.selectedIndicator.setShape(GradientDrawable.RECTANGLE);
        this.selectedIndicator.setColor(Color.WHITE);
        this.selectedIndicator.setCornerRadius((float) ScreenUtils.dpToPx(1));
    }

    public PagerIndicator(final Context context) {
        this(context, null);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The rebuild runs later on the UI thread, so a setCurrentIndicator call made before it
     * finishes has no effect and is replaced by the selection of bar 0; a size of 0 or less leaves
     * the row empty.
     */
    public final void addIndicators(final int indicatorSize) {
        postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The list and the children are cleared together so that repeated calls replace
                // the bars instead of adding more.
                images.clear();
                removeAllViews();
                int count = indicatorSize;
                for (int index = 0; index < count; ++index) {
                    ImageView imageView = new ImageView(getContext());
                    imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
                    imageView.setImageDrawable(unSelectedIndicator);
                    addView(imageView);
                    images.add(imageView);
                }
                setCurrentIndicator(0);
            }
        }, 350L);
    }

    /**
     * Used only for children inflated with attributes, which get MATCH_PARENT width and
     * WRAP_CONTENT height whatever the XML says; the bars added with addView(View) take default
     * params instead.
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(-1, -2);
    }

    /**
     * Any index outside 0..size-1, such as -1, leaves every bar unselected.
     */
    public final void setCurrentIndicator(int index) {
        int size = images.size();
        for (int i = 0; i < size; ++i) {
            if (i == index) {
                (images.get(i)).setImageDrawable(selectedIndicator);
            } else {
                (images.get(i)).setImageDrawable(unSelectedIndicator);
            }
        }
    }
}
