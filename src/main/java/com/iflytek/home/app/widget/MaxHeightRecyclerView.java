/*
 * RecyclerView whose height can be capped. A positive max height, read from XML or set in code,
 * replaces the incoming height spec with an AT_MOST spec of that size; zero or less leaves
 * measuring unchanged.
 */
package com.iflytek.home.app.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.R;

public final class MaxHeightRecyclerView extends RecyclerView {
  private int mMaxHeight = 0;

  /**
   * Built from code, no attributes are read, so the cap stays 0 until setMaxHeight is called.
   */
  public MaxHeightRecyclerView(Context context) {
    super(context);
  }

  public MaxHeightRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize(context, attrs);
  }

  public MaxHeightRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initialize(context, attrs);
  }

  private void initialize(Context context, AttributeSet attrs) {
    TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightRecyclerView);
    // first attribute of the MaxHeightRecyclerView styleable
    mMaxHeight = styledAttrs.getLayoutDimension(0, mMaxHeight);

    // Returns the TypedArray to the system, so it must not be read after this.
    styledAttrs.recycle();
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    // Example: a cap of 300 px gives AT_MOST 300, so the list grows with its content up to 300 px
    // and scrolls past that; the parent's own height spec is not consulted here.
    if (mMaxHeight > 0) {
      int maxHeightMeasureSpec =
          MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
      super.onMeasure(widthSpec, maxHeightMeasureSpec);
    } else {
      super.onMeasure(widthSpec, heightSpec);
    }
  }

  /**
   * Only stored here; it takes effect at the next measure pass.
   */
  public final void setMaxHeight(int height) {
    this.mMaxHeight = height;
  }
}
