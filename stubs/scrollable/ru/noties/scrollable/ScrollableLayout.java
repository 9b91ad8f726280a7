// Stand-in for ru.noties.scrollable.ScrollableLayout (noties/Scrollable, not served by Maven
// Central): only the members this app calls, plus the two layout attributes it needs
// (res/values/attrs_stubs.xml).
package ru.noties.scrollable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.iflytek.home.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A FrameLayout whose whole content scrolls up by 0..maxScrollY (a header scrolling away), then
 * leaves further scrolling to a scrolling child. The maximum is app:scrollable_maxScroll, or the
 * height of the child app:scrollable_autoMaxScrollViewId when that is set. Children are laid out in
 * the height plus the maximum, so what sits below the header fills the screen once it is gone.
 *
 * Vertical drags move the layout first: up until the maximum, down only while the
 * CanScrollVerticallyDelegate says the content cannot scroll up any more; the rest of a drag
 * reaches the children unchanged. An upward fling beyond the maximum reports its remainder to
 * the OnFlingOverListener.
 */
public class ScrollableLayout extends FrameLayout {

    private int maxScrollY;
    private final int autoMaxScrollViewId;

    private CanScrollVerticallyDelegate canScrollVerticallyDelegate;
    private OnFlingOverListener onFlingOverListener;
    private final List<OnScrollChangedListener> onScrollChangedListeners = new ArrayList<>();

    private final OverScroller scroller;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private VelocityTracker velocityTracker;
    private float lastY;
    private boolean flinging;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrollableLayout);
        maxScrollY = a.getDimensionPixelSize(R.styleable.ScrollableLayout_scrollable_maxScroll, 0);
        autoMaxScrollViewId = a.getResourceId(R.styleable.ScrollableLayout_scrollable_autoMaxScrollViewId, 0);
        a.recycle();
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    public void setCanScrollVerticallyDelegate(CanScrollVerticallyDelegate delegate) {
        this.canScrollVerticallyDelegate = delegate;
    }

    public void setOnFlingOverListener(OnFlingOverListener listener) {
        this.onFlingOverListener = listener;
    }

    public void addOnScrollChangedListener(OnScrollChangedListener listener) {
        onScrollChangedListeners.add(listener);
    }

    public int getMaxScrollY() {
        return maxScrollY;
    }

    /**
     * An animator, not started, that scrolls the layout from its current scrollY to y.
     */
    public ValueAnimator animateScroll(int y) {
        ValueAnimator animator = ValueAnimator.ofInt(getScrollY(), y);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        return animator;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (autoMaxScrollViewId != 0) {
            View view = findViewById(autoMaxScrollViewId);
            if (view != null) {
                maxScrollY = view.getVisibility() == GONE ? 0 : view.getMeasuredHeight();
            }
        }
        int height = getMeasuredHeight();
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height + maxScrollY, MeasureSpec.EXACTLY));
        setMeasuredDimension(getMeasuredWidth(), height);
        if (getScrollY() > maxScrollY) {
            scrollTo(0, maxScrollY);
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, maxScrollY)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollChangedListener listener : new ArrayList<>(onScrollChangedListeners)) {
            listener.onScrollChanged(t, oldt, maxScrollY);
        }
    }

    private boolean contentCanScrollUp() {
        return canScrollVerticallyDelegate != null && canScrollVerticallyDelegate.canScrollVertically(-1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        // The tracker sees screen positions: the layout's own scrolling changes the local ones.
        MotionEvent screenEvent = MotionEvent.obtain(ev);
        screenEvent.setLocation(ev.getRawX(), ev.getRawY());
        velocityTracker.addMovement(screenEvent);
        screenEvent.recycle();

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (flinging) {
                    scroller.abortAnimation();
                    flinging = false;
                }
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE: {
                float y = ev.getRawY();
                int dy = (int) (lastY - y);
                lastY = y;
                int scrollY = getScrollY();
                int consumed = 0;
                if (dy > 0) {
                    consumed = Math.min(dy, maxScrollY - scrollY);
                } else if (dy < 0 && !contentCanScrollUp()) {
                    consumed = Math.max(dy, -scrollY);
                }
                // Scrolling by the consumed part moves the children's local coordinates with the
                // finger, so they see only the rest of the drag.
                if (consumed != 0) {
                    scrollTo(0, scrollY + consumed);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                fling(-(int) velocityTracker.getYVelocity());
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * velocity > 0 scrolls the content up (towards the maximum).
     */
    private void fling(int velocity) {
        if (Math.abs(velocity) < minFlingVelocity) {
            return;
        }
        int scrollY = getScrollY();
        if (velocity > 0 && scrollY >= maxScrollY) {
            return;
        }
        if (velocity < 0 && (scrollY <= 0 || contentCanScrollUp())) {
            return;
        }
        scroller.fling(0, scrollY, 0, velocity, 0, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2);
        int finalY = scroller.getFinalY();
        if (finalY > maxScrollY) {
            int over = finalY - maxScrollY;
            int duration = scroller.getDuration();
            // The share of the fling's time left once the maximum is reached, taken as
            // proportional to the distance.
            long overDuration = (long) (duration * (over / (float) (finalY - scrollY)));
            scroller.abortAnimation();
            scroller.startScroll(0, scrollY, 0, maxScrollY - scrollY, (int) Math.max(0, duration - overDuration));
            if (onFlingOverListener != null) {
                onFlingOverListener.onFlingOver(over, overDuration);
            }
        } else if (finalY < 0) {
            scroller.abortAnimation();
            scroller.startScroll(0, scrollY, 0, -scrollY);
        }
        flinging = true;
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (flinging) {
            if (scroller.computeScrollOffset()) {
                scrollTo(0, scroller.getCurrY());
                postInvalidateOnAnimation();
            } else {
                flinging = false;
            }
        }
    }
}
