// Stand-in for com.asksira.loopingviewpager.LoopingViewPager (asksira/LoopingViewPager, not
// served by Maven Central): only the members this app calls.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.iflytek.home.app.R;

/**
 * A ViewPager that wraps round a LoopingPagerAdapter (from the last page on to the first and
 * back), reports positions as indicator (list) positions, and can turn pages by itself every
 * scrollInterval ms (app:autoScroll).
 */
public class LoopingViewPager extends ViewPager {

    public interface IndicatorPageChangeListener {
        void onIndicatorProgress(int selectingPosition, float progress);

        void onIndicatorPageChange(int newIndicatorPosition);
    }

    private boolean isAutoScroll;
    private int interval;
    private IndicatorPageChangeListener indicatorPageChangeListener;
    private final Handler autoScrollHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter == null || !isAutoScroll || adapter.getCount() < 2) return;
            int next = getCurrentItem() + 1;
            if (next >= adapter.getCount()) next = 0;
            setCurrentItem(next, true);
        }
    };

    public LoopingViewPager(Context context) {
        this(context, null);
    }

    /**
     * Only autoScroll and scrollInterval are read here; the library also reads isInfinite and
     * wrap_content, and with wrap_content it sizes itself to its pages, while this pager measures
     * as a plain ViewPager and takes looping from the adapter alone.
     */
    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoopingViewPager);
        isAutoScroll = a.getBoolean(R.styleable.LoopingViewPager_autoScroll, false);
        interval = a.getInt(R.styleable.LoopingViewPager_scrollInterval, 5000);
        a.recycle();
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorPageChangeListener == null) return;
                int selecting = positionOffset < 0.5f ? position : position + 1;
                float progress = positionOffset < 0.5f ? 1f - positionOffset : positionOffset;
                indicatorPageChangeListener.onIndicatorProgress(toIndicatorPosition(selecting), progress);
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null) {
                    indicatorPageChangeListener.onIndicatorPageChange(toIndicatorPosition(position));
                }
                if (isAutoScroll) {
                    autoScrollHandler.removeCallbacks(autoScrollRunnable);
                    autoScrollHandler.postDelayed(autoScrollRunnable, interval);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state != SCROLL_STATE_IDLE || !isLooping()) return;
                int count = getAdapter().getCount();
                int index = getCurrentItem();
                if (index == 0) {
                    setCurrentItem(count - 2, false);
                } else if (index == count - 1) {
                    setCurrentItem(1, false);
                }
            }
        });
    }

    private boolean isLooping() {
        return getAdapter() instanceof LoopingPagerAdapter && ((LoopingPagerAdapter<?>) getAdapter()).isInfinite();
    }

    private int toIndicatorPosition(int pagerPosition) {
        if (getAdapter() instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter<?>) getAdapter()).getListPosition(pagerPosition);
        }
        return pagerPosition;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (isLooping()) {
            setCurrentItem(1, false);
        }
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        indicatorPageChangeListener = listener;
    }

    public int getIndicatorCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof LoopingPagerAdapter) {
            return ((LoopingPagerAdapter<?>) adapter).getListCount();
        }
        return adapter == null ? 0 : adapter.getCount();
    }

    public int getIndicatorPosition() {
        return toIndicatorPosition(getCurrentItem());
    }

    public void pauseAutoScroll() {
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
    }

    public void resumeAutoScroll() {
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        if (isAutoScroll) {
            autoScrollHandler.postDelayed(autoScrollRunnable, interval);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        autoScrollHandler.removeCallbacks(autoScrollRunnable);
        super.onDetachedFromWindow();
    }
}
