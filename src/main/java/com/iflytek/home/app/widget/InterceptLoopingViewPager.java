/*
 * Touch events are inspected before normal dispatch and then handed to the pager as usual, so its
 * own paging is unchanged.
 */
package com.iflytek.home.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.asksira.loopingviewpager.LoopingViewPager;

/**
 * A LoopingViewPager that keeps its parents (pull-to-refresh, scrolling lists) from taking over a
 * swipe while the finger is down on it.
 */
public class InterceptLoopingViewPager extends LoopingViewPager {

    public InterceptLoopingViewPager(Context context) {
        super(context);
    }

    public InterceptLoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Down and every move ask the ancestors not to intercept, so a pull-to-refresh or
                // list around the pager can't take over a drag started on it.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling lets the parents intercept again.
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
