/*
 * A FrameLayout header that stacks a centered title, a SlidingTabLayout along the bottom, gradient
 * fade views over the tab strip's two edges, and a button container holding a back-navigation icon
 * and a toggle icon. Child views are built once in init from the ScrollableTabLayout styled
 * attributes. As an AppBarLayout.OnOffsetChangedListener, it forwards each offset to an inner
 * listener. That listener blends the tab strip, fades and toggle icon from tabHeight toward
 * toolbarHeight, shifts the strip right past the navigation icon and fades the title. The
 * tab-scroll callback and the offset callback share appBarOffset and tabOverlayStartAlpha to set
 * the start fade's alpha.
 */
package com.iflytek.home.app.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout
import com.iflytek.home.app.R
import com.iflytek.home.app.utils.ScreenUtils

import kotlin.math.min

/**
 * Collapse behavior only happens once this view is registered as an offset listener on an
 * AppBarLayout, since onOffsetChanged is the only path into the resizing code.
 */
class ScrollableTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr), AppBarLayout.OnOffsetChangedListener {

    companion object {
        private const val TAG = "ScrollableTabLayout"
    }

    /**
     * Holds all of the offset-driven layout math; the outer onOffsetChanged only delegates to it.
     */
    private val offsetUpdateListener = OffsetUpdateListener()
    /**
     * Called from the navigation icon's click handler; when null, a click does nothing.
     */
    var onNavigationIconClickListener: View.OnClickListener? = null
    var onToggleIconClickListener: View.OnClickListener? = null

    private val mTitleView: TextView
    private val mTabLayout: SlidingTabLayout

    /**
     * The start fade is opaque at its left edge and turns transparent toward the right; the end
     * fade uses the same colors reversed.
     */
    private val mTabOverlayStartView: View
    private val mTabOverlayEndView: View


    private val mNavigationIcon: ImageView
    private val mToggleIcon: ImageView

    private val mButtonContainer: FrameLayout
    /**
     * Absolute value of the last vertical offset, so 0 means fully expanded; read by the
     * tab-scroll callback and by isExpanded.
     */
    private var appBarOffset: Int = 0
    /**
     * A 0-to-1 alpha set by the tab-scroll callback; the offset listener multiplies it by
     * expandFraction before applying it.
     */
    private var tabOverlayStartAlpha = 0f

    /**
     * -1 is the "not set" marker for tabHeight and toolbarHeight, and init checks it before
     * applying a size.
     */
    var tabHeight = -1
    var tabIndicatorColor = Color.BLACK
    var tabTextColor = Color.BLACK
    var tabSelectedColor = Color.BLACK
    var toolbarHeight = -1

    private var tabItemBackgroundResource = -1
    private var tabIndicatorHeight = -1
    private var tabIndicatorWidth = -1
    private val tabOverlayStart = resources.getDimensionPixelSize(R.dimen.scrollable_tab_overlay_start)
    /**
     * Scroll amount at which the start fade reaches full alpha.
     */
    private val tabOverlayStartFull = resources.getDimensionPixelSize(R.dimen.scrollable_tab_overlay_start_full)
    private val tabOverlayEnd = resources.getDimensionPixelSize(R.dimen.scrollable_tab_overlay_end)
    private val titleTextSize = resources.getDimensionPixelSize(R.dimen.scrollable_tab_title_text_size)
    private val titleTextColor = ContextCompat.getColor(context, R.color.semi_black)
    private val titleMarginStart = resources.getDimensionPixelSize(R.dimen.scrollable_tab_title_margin_start)
    private val navIconSmallIconSize = resources.getDimensionPixelSize(R.dimen.scrollable_tab_small_icon_size)
    private val buttonContainerElevation = resources.getDimensionPixelSize(R.dimen.scrollable_tab_button_container_elevation)
    private val toggleIconEndMargin = resources.getDimensionPixelSize(R.dimen.scrollable_tab_toggle_icon_end_margin)

    var tabItemPadding = 0
    var titleText: String? = null

    /**
     * Resolves attrRes against the given style instead of this view's theme, so the result does
     * not depend on the host theme; returns 0 if the style does not define the attribute.
     */
    private fun generateDrawableResFromAttr(styleRes: Int, attrRes: Int): Int {
        val ta = context.theme.obtainStyledAttributes(styleRes, intArrayOf(attrRes))
        val resId = ta.getResourceId(0, 0)
        ta.recycle()
        return resId
    }

    init {
        elevation = buttonContainerElevation.toFloat()

        // indices into R.styleable.ScrollableTabLayout
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ScrollableTabLayout)
        // A missing dimension returns -1, which later branches treat as unset.
        tabHeight = ta.getDimensionPixelSize(0, -1)
        tabItemPadding = ta.getDimensionPixelSize(5, 0)
        tabTextColor = ta.getColor(7, Color.BLACK)
        tabIndicatorColor = ta.getColor(1, Color.BLACK)
        tabSelectedColor = ta.getColor(6, Color.BLACK)

        tabItemBackgroundResource = ta.getResourceId(4, -1)
        tabIndicatorHeight = ta.getDimensionPixelSize(2, -1)
        tabIndicatorWidth = ta.getDimensionPixelSize(3, -1)

        toolbarHeight = ta.getDimensionPixelSize(9, -1)
        titleText = ta.getString(8)
        ta.recycle()


        mTitleView = TextView(context)
        mTitleView.text = titleText
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize.toFloat())
        mTitleView.setTextColor(titleTextColor)
        mTitleView.gravity = Gravity.CENTER
        mTitleView.textAlignment = TEXT_ALIGNMENT_CENTER
        // When set, the title band is exactly toolbarHeight tall, which is the height the tab
        // strip shrinks to on collapse.
        addView(mTitleView, LayoutParams(LayoutParams.MATCH_PARENT, if (toolbarHeight == -1) LayoutParams.WRAP_CONTENT else toolbarHeight))

        mTabLayout = SlidingTabLayout(context)
        if (tabHeight != -1)
            minimumHeight = tabHeight
        // toolbarHeight overrides tabHeight as the minimum height when both are given, because it
        // is assigned second.
        if (toolbarHeight != -1)
            minimumHeight = toolbarHeight
        mTabLayout.setTabPadding(tabItemPadding)
        mTabLayout.setIndicatorColor(tabIndicatorColor)
        mTabLayout.setTextUnselectColor(tabTextColor)
        mTabLayout.setTextSelectColor(tabSelectedColor)
        // End padding as wide as the end fade lets the last tab scroll out from under it.
        mTabLayout.setPadding(0, 0, tabOverlayEnd, 0)
        if (tabItemBackgroundResource != -1)
            mTabLayout.setTabBackgroundResource(tabItemBackgroundResource)
        if (tabIndicatorHeight != -1)
            mTabLayout.setIndicatorHeight(tabIndicatorHeight)
        if (tabIndicatorWidth != -1)
            mTabLayout.setIndicatorWidth(tabIndicatorWidth)
        var layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, if (tabHeight == -1) LayoutParams.WRAP_CONTENT else tabHeight)
        layoutParams.gravity = Gravity.BOTTOM
        addView(mTabLayout, layoutParams)

        // Only a plain color background set before this point is seen; any other background falls
        // back to white.
        val backgroundColor = if (background is ColorDrawable) (background as ColorDrawable).color else Color.WHITE
        // With three stops (color, color, transparent), a gradient is solid for its first half and
        // fades over its second half.
        val gradientEvent = arrayOf(
                backgroundColor,
                backgroundColor,
                Color.argb(0, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)))

        mTabOverlayStartView = View(context)
        mTabLayout.setOnTabSelectListener(object : SlidingTabLayout.SimpleOnTabSelectListener() {
            override fun onTabScroll(position: Int, positionOffset: Int) {
                // min caps the ratio at 1, and multiplying by 1f makes the division
                // floating-point; with tabOverlayStartFull = 100, position 40 gives 0.4 and
                // position 250 gives 1.
                tabOverlayStartAlpha = min(position, tabOverlayStartFull) * 1f / tabOverlayStartFull
                // Only applied directly in this one offset state; otherwise the offset listener
                // applies the value scaled by expandFraction on its next call.
                if (appBarOffset == tabHeight) {
                    mTabOverlayStartView.alpha = tabOverlayStartAlpha
                }

            }
        })
        val startOverlayDrawable = GradientDrawable()
        startOverlayDrawable.setColors(gradientEvent.toIntArray())
        startOverlayDrawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT
        mTabOverlayStartView.background = startOverlayDrawable
        layoutParams = LayoutParams(tabOverlayStart, tabHeight)
        layoutParams.gravity = Gravity.BOTTOM
        addView(mTabOverlayStartView, layoutParams)

        mTabOverlayEndView = View(context)
        val endOverlayDrawable = GradientDrawable()
        endOverlayDrawable.orientation = GradientDrawable.Orientation.LEFT_RIGHT
        endOverlayDrawable.setColors(gradientEvent.reversedArray().toIntArray())
        mTabOverlayEndView.background = endOverlayDrawable
        // Being clickable makes the end fade consume touches rather than passing them to the tabs
        // drawn beneath it.
        mTabOverlayEndView.isClickable = true
        layoutParams = LayoutParams(tabOverlayEnd, tabHeight)
        layoutParams.gravity = Gravity.BOTTOM or Gravity.END
        addView(mTabOverlayEndView, layoutParams)

        mButtonContainer = FrameLayout(context)
        // Alpha 1 of 255 keeps the container almost invisible, so the title and tabs below it stay
        // visible.
        mButtonContainer.setBackgroundColor(Color.argb(1, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)))
        addView(mButtonContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The raised elevation draws the container and its icons above the sibling views.
        mButtonContainer.elevation = buttonContainerElevation.toFloat()

        mNavigationIcon = ImageView(context)
        mNavigationIcon.setImageResource(R.drawable.ic_navback)
        mNavigationIcon.setColorFilter(ContextCompat.getColor(context, R.color.campus_blue))
        mNavigationIcon.setBackgroundResource(generateDrawableResFromAttr(R.style.Theme_AppCompat_Light, R.attr.selectableItemBackgroundBorderless))
        layoutParams = LayoutParams(navIconSmallIconSize, navIconSmallIconSize)
        // Centers the icon vertically within the toolbar band at the top.
        layoutParams.topMargin = (toolbarHeight - navIconSmallIconSize) / 2
        // The offset listener reads this margin, doubled and added to the icon width, to find how
        // far the tab strip must shift.
        layoutParams.leftMargin = ScreenUtils.dpToPx(10)
        mNavigationIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onNavigationIconClickListener?.onClick(v);
            }
        })
        mButtonContainer.addView(mNavigationIcon, layoutParams)

        mToggleIcon = ImageView(context)
        mToggleIcon.setImageResource(R.drawable.anim_arrow_bottom_to_up)
        mToggleIcon.setBackgroundResource(generateDrawableResFromAttr(R.style.Theme_AppCompat_Light, R.attr.selectableItemBackgroundBorderless))
        layoutParams = LayoutParams(navIconSmallIconSize, navIconSmallIconSize)
        // Centers the toggle inside the tab band at the bottom; the offset listener recomputes
        // these margins as the band's height changes.
        layoutParams.topMargin = (tabHeight - navIconSmallIconSize) / 2
        layoutParams.bottomMargin = (tabHeight - navIconSmallIconSize) / 2
        layoutParams.rightMargin = toggleIconEndMargin
        layoutParams.gravity = Gravity.BOTTOM or Gravity.END

        mToggleIcon.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onToggleIconClickListener?.onClick(v);
            }
        })
        mButtonContainer.addView(mToggleIcon, layoutParams)
    }

    fun getTabLayout(): SlidingTabLayout {
        return mTabLayout
    }

    fun isExpanded(): Boolean {
        // Reports false only when the visible height, height minus the offset, equals the minimum
        // height.
        return height - appBarOffset != minimumHeight
    }

    /**
     * The AppBarLayout reports offsets here and they are handed on unchanged.
     */
    override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {
        offsetUpdateListener.onOffsetChanged(layout, verticalOffset)
    }

    fun setToggleVisible(visible: Boolean) {
        // GONE also frees the icon's space in the layout, unlike INVISIBLE.
        mToggleIcon.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        mTabLayout.setViewPager(viewPager)
    }


    private inner class OffsetUpdateListener : AppBarLayout.OnOffsetChangedListener {


        override fun onOffsetChanged(layout: AppBarLayout, verticalOffset: Int) {

            // AppBarLayout offsets run from 0 down to negative values as it collapses, so the
            // absolute value is the collapsed distance.
            appBarOffset = Math.abs(verticalOffset)
            // Grows as the bar collapses: with height 300, toolbarHeight 100 and offset -100, it
            // is 100 / 200 = 0.5, and it reaches 1 at offset -200.
            val expandFraction = Math.abs(verticalOffset).toFloat() / (height - toolbarHeight)
            val collapseFraction = 1 - expandFraction
            var ox: Float
            // Moving the icon down by exactly the scrolled distance cancels the upward scroll, so
            // it stays fixed on screen.
            mNavigationIcon.translationY = Math.abs(verticalOffset).toFloat()


            // With an icon width of 24 and a leftMargin of 10, the shift is (24 + 20) * 0.5 = 22
            // at half collapse.
            ox = (mNavigationIcon.width + (mNavigationIcon.layoutParams as FrameLayout.LayoutParams).leftMargin * 2) * expandFraction
            val layoutParams = mTabLayout.layoutParams as FrameLayout.LayoutParams
            var iconWillRestLayout = false
            run {
                val newLeftMargin = ox.toInt()
                // Blends linearly between the two heights: with tabHeight 48, toolbarHeight 56 and
                // a fraction of 0.5, this gives 52.
                val newHeight = (tabHeight * collapseFraction + toolbarHeight * expandFraction).toInt()
                // Layout params are only reassigned when a value changes, since each reassignment
                // requests a new layout pass on every offset callback.
                if (layoutParams.leftMargin != newLeftMargin) {
                    layoutParams.leftMargin = newLeftMargin
                    iconWillRestLayout = true
                }
                if (layoutParams.height != newHeight) {
                    layoutParams.height = newHeight
                    iconWillRestLayout = true
                }
                if (iconWillRestLayout) {
                    mTabLayout.layoutParams = layoutParams
                }
            }

            // The title fades out as the bar collapses, reaching 0 when fully collapsed.
            if (mTitleView.alpha != collapseFraction)
                mTitleView.alpha = collapseFraction

            // The start fade is hidden when the bar is expanded, and shows at the tab-scroll alpha
            // when the bar is fully collapsed.
            if (mTabOverlayStartView.alpha != tabOverlayStartAlpha * expandFraction) {
                mTabOverlayStartView.alpha = tabOverlayStartAlpha * expandFraction
            }


            val tabOverlayStartLayoutParams = mTabOverlayStartView.layoutParams
            // Both fades track the tab strip's blended height so they keep covering its edges.
            if (tabOverlayStartLayoutParams.height != (tabHeight * collapseFraction + toolbarHeight * expandFraction).toInt()) {
                tabOverlayStartLayoutParams.height = (tabHeight * collapseFraction + toolbarHeight * expandFraction).toInt()
                mTabOverlayStartView.layoutParams = tabOverlayStartLayoutParams
            }
            val tabOverlayEndLayoutParams = mTabOverlayEndView.layoutParams
            if (tabOverlayEndLayoutParams.height != (tabHeight * collapseFraction + toolbarHeight * expandFraction).toInt()) {
                tabOverlayEndLayoutParams.height = (tabHeight * collapseFraction + toolbarHeight * expandFraction).toInt()
                mTabOverlayEndView.layoutParams = tabOverlayEndLayoutParams
            }

            val mToggleIconLayoutParams = mToggleIcon.layoutParams as FrameLayout.LayoutParams
            // Keeps the toggle centered in the tab band's current blended height by splitting the
            // leftover space equally above and below.
            val newTopMargin: Int = ((tabHeight * collapseFraction + toolbarHeight * expandFraction).toInt() - navIconSmallIconSize) / 2
            if (mToggleIconLayoutParams.topMargin != newTopMargin) {
                mToggleIconLayoutParams.topMargin = newTopMargin
                mToggleIconLayoutParams.bottomMargin = newTopMargin
                mToggleIcon.layoutParams = mToggleIconLayoutParams
            }
        }


    }
}
