/*
 * setViewPager registers the layout as the pager's page-change listener and builds one TextView
 * tab per adapter page into a LinearLayout inside the scroll view. While the pager scrolls,
 * onPageScrolled updates the current tab and offset, scrolls the row and redraws; onPageSelected
 * recolours the tabs. updateTabStyles applies padding, background and colours to all tabs and is
 * rerun by the style setters, and dispatchDraw paints the indicator from the same current tab and
 * offset.
 */
package com.iflytek.home.app.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A horizontally scrolling row of tabs, one per page of a ViewPager, titled by the adapter's page
 * titles. The selected tab shows the select colour and an indicator line under it; the selection
 * and the indicator follow the pager while it scrolls, and tapping a tab selects its page. The
 * listener hears every horizontal scroll of the row.
 */
public class SlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

    /**
     * Hears the row's scrolling: the new horizontal scroll position and its change.
     */
    public static class SimpleOnTabSelectListener {
        /**
         * The default does nothing; override it to follow the row's scroll.
         */
        public void onTabScroll(int position, int positionOffset) {
        }
    }

    private final LinearLayout tabsContainer;
    private ViewPager viewPager;
    private SimpleOnTabSelectListener onTabSelectListener;

    /**
     * Index of the tab the colours and indicator start from; during a page scroll it is the left
     * page of the pair.
     */
    private int currentTab;
    /**
     * Fraction from 0 to 1 of the way from currentTab towards the next tab.
     */
    private float currentPositionOffset;

    private int tabPadding;
    private int tabBackgroundResource;
    private int textSelectColor = Color.BLACK;
    private int textUnselectColor = Color.GRAY;
    private int indicatorHeight;
    /** 0 = as wide as the tab. */
    private int indicatorWidth;
    private final Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SlidingTabLayout(Context context) {
        super(context);
        // Fill viewport stretches the tab row to the full width when the tabs together are
        // narrower.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The default indicator height is 2 dp, in pixels.
        indicatorHeight = Math.round(2 * getResources().getDisplayMetrics().density);
        indicatorPaint.setColor(Color.BLACK);
    }

    public void setTabPadding(int tabPadding) {
        this.tabPadding = tabPadding;
        updateTabStyles();
    }

    public void setIndicatorColor(int indicatorColor) {
        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    public void setTextUnselectColor(int textUnselectColor) {
        this.textUnselectColor = textUnselectColor;
        updateTabStyles();
    }

    public void setTextSelectColor(int textSelectColor) {
        this.textSelectColor = textSelectColor;
        updateTabStyles();
    }

    public void setTabBackgroundResource(int tabBackgroundResource) {
        this.tabBackgroundResource = tabBackgroundResource;
        updateTabStyles();
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
        invalidate();
    }

    public void setIndicatorWidth(int indicatorWidth) {
        this.indicatorWidth = indicatorWidth;
        invalidate();
    }

    public void setOnTabSelectListener(SimpleOnTabSelectListener listener) {
        this.onTabSelectListener = listener;
    }

    /**
     * The adapter must already be set on the pager, as the tabs are built from it here once; a
     * pager with no adapter gives no tabs. Listening moves off the old pager so it no longer
     * drives the row.
     */
    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentTab = viewPager.getCurrentItem();
        currentPositionOffset = 0f;
        buildTabs();
    }

    private void buildTabs() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            // adapter is non-null here, since the count is 0 without it.
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title);
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // A copy of the index for the click listener, which opens that page.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) tabsContainer.getChildAt(i);
            tab.setPadding(tabPadding, 0, tabPadding, 0);
            if (tabBackgroundResource != 0) {
                tab.setBackgroundResource(tabBackgroundResource);
            }
            // Only the tab at currentTab gets the select colour.
            tab.setTextColor(i == currentTab ? textSelectColor : textUnselectColor);
        }
        invalidate();
    }

    /**
     * Scrolls the row so the current tab, moved on by the pager's offset, sits at the start.
     */
    private void scrollToCurrentTab() {
        View tab = tabsContainer.getChildAt(currentTab);
        if (tab == null) {
            return;
        }
        // E.g. tab left 300, width 120 and offset 0.5 give x = 360; HorizontalScrollView clamps
        // the scroll to its range.
        int x = tab.getLeft() + (int) (currentPositionOffset * tab.getWidth());
        scrollTo(x, 0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only the scroll and the indicator change here; the colours follow in onPageSelected.
        currentTab = position;
        currentPositionOffset = positionOffset;
        scrollToCurrentTab();
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        currentTab = position;
        updateTabStyles();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onTabSelectListener != null) {
            // Passes the new scroll x and its change, e.g. 120 after 100 gives (120, 20).
            onTabSelectListener.onTabScroll(l, l - oldl);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the indicator lies on top of the tabs.
        super.dispatchDraw(canvas);
        View tab = tabsContainer.getChildAt(currentTab);
        if (tab == null || indicatorHeight <= 0) {
            return;
        }
        // Positions are in the scroll view's content coordinates, so the indicator scrolls with
        // the tabs.
        float left = tabsContainer.getLeft() + tab.getLeft();
        float right = tabsContainer.getLeft() + tab.getRight();
        // Between two pages the indicator slides towards the next tab.
        View next = tabsContainer.getChildAt(currentTab + 1);
        if (next != null && currentPositionOffset > 0f) {
            // E.g. current tab 0..100, next tab 100..260 and offset 0.25 give left 25 and right
            // 140.
            left += (tabsContainer.getLeft() + next.getLeft() - left) * currentPositionOffset;
            right += (tabsContainer.getLeft() + next.getRight() - right) * currentPositionOffset;
        }
        // A fixed width keeps the centre: left 25 and right 140 with width 40 become 62.5 and
        // 102.5.
        if (indicatorWidth > 0) {
            float center = (left + right) / 2f;
            left = center - indicatorWidth / 2f;
            right = center + indicatorWidth / 2f;
        }
        // The indicator sits on the bottom padding edge and is indicatorHeight px tall.
        int bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, bottom - indicatorHeight, right, bottom, indicatorPaint);
    }
}
