/*
 * Lets a caller replace this FrameLayout's touch interception and touch handling with Kotlin
 * lambdas. When a lambda is set, onInterceptTouchEvent or onTouchEvent returns its result in place
 * of the default; when it is null, the FrameLayout behaviour runs. The two lambdas are
 * independent, and either can be cleared by passing null.
 */
package com.iflytek.home.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function2;

/**
 * 事件截流
 */
public final class InterceptFrameLayout extends FrameLayout {
    /**
     * Receives this view and the event; its result is what onTouchEvent reports as consumed.
     */
    private Function2<? super View, ? super MotionEvent, Boolean> onTouchListener;
    /**
     * Returning true takes the gesture away from the children, as with any ViewGroup interception.
     */
    private Function2<? super View, ? super MotionEvent, Boolean> onInterceptTouchListener;

    public InterceptFrameLayout(Context context) {
        this(context, null);
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    /**
     * The unchecked cast only narrows the stored wildcard type; the result is null when no lambda
     * is set.
     */
    public final Function2<View, MotionEvent, Boolean> getOnInterceptTouchListener() {
        return (Function2<View, MotionEvent, Boolean>) onInterceptTouchListener;
    }

    public final Function2<View, MotionEvent, Boolean> getOnTouchListener() {
        return (Function2<View, MotionEvent, Boolean>) onTouchListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Function2<? super View, ? super MotionEvent, Boolean> onInterceptTouchListener = this.onInterceptTouchListener;

        // Copies the field into a local so that the null check and the call use the same
        // reference.
        return onInterceptTouchListener != null ? onInterceptTouchListener.invoke(this, ev).booleanValue() : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Function2<? super View, ? super MotionEvent, Boolean> onTouchListener = this.onTouchListener;

        return onTouchListener != null ? onTouchListener.invoke(this, event).booleanValue() : super.onTouchEvent(event);
    }

    public final void setOnInterceptTouchListener(Function2<? super View, ? super MotionEvent, Boolean> listener) {
        this.onInterceptTouchListener = listener;
    }

    /**
     * This overload takes a Kotlin function and feeds onTouchEvent; it is a different method from
     * View.setOnTouchListener(OnTouchListener).
     */
    public final void setOnTouchListener(Function2<? super View, ? super MotionEvent, Boolean> listener) {
        this.onTouchListener = listener;
    }
}
