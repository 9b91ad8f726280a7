/*
 * Pull-to-refresh container that stops intercepting a gesture once it turns mostly horizontal, so
 * children that scroll sideways keep getting touches. onInterceptTouchEvent records the down
 * point. On each move it updates canRefresh and isScrolledUp, which other code can poll through
 * the getters. Up and cancel clear the horizontal-drag flag, and every action except an
 * early-returning move falls through to the parent's interception.
 */
package com.iflytek.home.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.iflytek.home.app.utils.ScreenUtils;

import in.srain.cube.views.ptr.PtrFrameLayout;

public final class InterceptRefreshLayout extends PtrFrameLayout {
  private final int mTouchSlop;
  private float startY;
  private float startX;
  /**
   * Set once a gesture is judged horizontal, and cleared again by the next down, up or cancel.
   */
  private boolean mIsDragged;
  private int minScrollY;
  /**
   * True until the first move of a gesture; after that it tells whether the latest move went
   * farther vertically than the touch slop.
   */
  private boolean canRefresh;

  private boolean isScrolledUp;

  public InterceptRefreshLayout(Context context) {
    super(context);
    ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
    mTouchSlop = viewConfiguration.getScaledTouchSlop();
    minScrollY = ScreenUtils.dpToPx(8);
    canRefresh = true;
  }

  public InterceptRefreshLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
    mTouchSlop = viewConfiguration.getScaledTouchSlop();
    minScrollY = ScreenUtils.dpToPx(8);
    canRefresh = true;
  }

  public InterceptRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
    mTouchSlop = viewConfiguration.getScaledTouchSlop();
    minScrollY = ScreenUtils.dpToPx(8);
    canRefresh = true;
  }

  public final boolean canRefresh() {
    return canRefresh;
  }

  public final boolean isScrolledUp() {
    return isScrolledUp;
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN: {
        startY = ev.getY();
        startX = ev.getX();
        mIsDragged = false;
        break;
      }

      case MotionEvent.ACTION_MOVE: {
        // After a horizontal drag is detected, the rest of the gesture is never intercepted and
        // the parent's interception logic is skipped for every move.
        if (mIsDragged) {
          return false;
        }
        final float y = ev.getY();
        final float xDiff = Math.abs(ev.getX() - startX);
        final float yDiff = Math.abs(y - startY);
        // Example with a slop of 8: a move 5 px from the start gives false, and a move 12 px away
        // gives true.
        canRefresh = yDiff > mTouchSlop;
        // Screen y grows downward, so a negative difference means the finger moved up.
        isScrolledUp = y - startY < 0;
        // a mostly horizontal drag is left to the children
        if (xDiff > mTouchSlop && xDiff > yDiff) {
          // Example with a slop of 8: xDiff 20 and yDiff 5 mark the gesture horizontal, and xDiff
          // 20 with yDiff 30 does not.
          mIsDragged = true;
          return false;
        }
        break;
      }

      case MotionEvent.ACTION_CANCEL: {
        mIsDragged = false;
        break;
      }

      case MotionEvent.ACTION_UP: {
        mIsDragged = false;
        break;
      }
    }
    return super.onInterceptTouchEvent(ev);
  }
}
