/*
 * Draws a toolbar as a FrameLayout holding a centred single-line title, a back button on the left
 * with a tinted icon and optional text, and a bottom border line. The constructor reads XML
 * attributes, builds the three child views in code and then applies alpha, border, title and theme
 * through the public setters. Theme mode picks the title color and, together with cacheColor, the
 * back button tint. setupActivity wires the back button to the activity's back handling and can
 * copy its title.
 */
package com.iflytek.home.app.widget

import android.animation.AnimatorInflater
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView

import androidx.core.content.ContextCompat

import com.iflytek.home.app.R

class HigToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * These are the theme mode values that setThemeMode acts on; any other value changes no colors
     * but is still stored.
     */
    companion object {
        const val THEME_MODE_LIGHT = 0
        const val THEME_MODE_DARK = 1
        private const val TAG = "HigToolbar"
    }
    /**
     * Holds the custom back button color remembered by setBackButtonIcon, where Color.WHITE means
     * none. With none, setThemeMode falls back to the accent color in light mode or white in dark
     * mode, so a custom white icon color in light mode also gets the accent color.
     */
    private var cacheColor = Color.WHITE
    private val titleView = AppCompatTextView(context)
    private val backButton = AppCompatTextView(context)
    private val borderView = View(context)

    private val higToolbarIconSize = resources.getDimensionPixelSize(R.dimen.hig_toolbar_icon_size)
    private val higToolbarHeight = resources.getDimensionPixelSize(R.dimen.hig_toolbar_height)
    private val higToolbarTitleMaxWidth = resources.getDimensionPixelSize(R.dimen.hig_toolbar_title_max_width)
    private val higToolbarHorizontalPadding = resources.getDimensionPixelSize(R.dimen.hig_toolbar_horizontal_padding)
    private val higToolbarBorderHeight = resources.getDimensionPixelSize(R.dimen.hig_toolbar_border_height)
    private val higToolbarTitleSize = resources.getDimensionPixelSize(R.dimen.hig_toolbar_title_text_size).toFloat()
    private val higToolbarMarginEnd = resources.getDimensionPixelSize(R.dimen.hig_toolbar_margin_end)

    /**
     * storedThemeMode backs the themeMode property, which setBackButtonIcon reads.
     */
    private var storedThemeMode = THEME_MODE_LIGHT
    private var storedTitle: CharSequence? = null
    private var storedBackButtonTitle: CharSequence? = null
    private var storedBackButtonVisible = true
    private var storedBorderVisible = false

    /**
     * Reads colorAccent through a one-attribute TypedArray and recycles it, yielding 0 when no
     * color resolves.
     */
    private fun fetchAccentColor(): Int {
        val typedValue = TypedValue()
        val a = context.obtainStyledAttributes(typedValue.data, intArrayOf(R.attr.colorAccent))
        val color = a.getColor(0, 0)
        a.recycle()
        return color
    }

    init {
        // Styleable values are read by index: 0 is title alpha, 1 is the border flag, 2 is theme
        // mode and 3 is the title text.
        context.theme.obtainStyledAttributes(attrs, R.styleable.HigToolbar, defStyleAttr, 0).apply {
            val themeMode = getInt(2, THEME_MODE_LIGHT)
            val title = getString(3)
            val titleAlpha = getInt(0, -1)
            val showBorder = getBoolean(1, false)

            // the accent color is only used in light mode, dark mode starts out white
            val accentColor = if (themeMode == THEME_MODE_LIGHT) fetchAccentColor() else Color.WHITE

            // init title view
            val titleLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, higToolbarHeight)
            titleLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
            titleView.gravity = Gravity.CENTER
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, higToolbarTitleSize)
            titleView.setTextColor(ContextCompat.getColor(context, R.color.semi_black))
            titleView.setLineHeight(resources.getDimensionPixelSize(R.dimen.hig_toolbar_title_line_height))
            titleView.setLetterSpacing(0.03f)
            titleView.setMaxWidth(higToolbarTitleMaxWidth)
            titleView.setSingleLine(true)
            titleView.ellipsize = TextUtils.TruncateAt.END
            addView(titleView, titleLayoutParams)

            // init back button
            val backButtonLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, higToolbarHeight)
            backButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL
            // newDrawable().mutate() gives this toolbar its own drawable state, so tinting it does
            // not change other users of the resource. Explicit bounds are needed because
            // setCompoundDrawables draws with the bounds it is given.
            val backDrawable = ContextCompat.getDrawable(context, R.drawable.ic_navback)?.constantState?.newDrawable()?.mutate()
            backDrawable?.setTint(accentColor)
            backDrawable?.setBounds(0, 0, higToolbarIconSize, higToolbarIconSize)
            backButton.setCompoundDrawables(backDrawable, null, null, null)
            backButton.background = null
            backButton.stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.drawable.animator_alpha_0p67)
            // A minimum width equal to the toolbar height keeps an icon-only back button at least
            // square.
            backButton.minWidth = higToolbarHeight
            backButton.setPadding(higToolbarHorizontalPadding, backButton.paddingTop, higToolbarHorizontalPadding, backButton.paddingBottom)
            backButton.gravity = Gravity.CENTER_VERTICAL
            backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, higToolbarTitleSize)
            backButton.setTextColor(accentColor)
            backButton.setLetterSpacing(-0.02f)
            addView(backButton, backButtonLayoutParams)

            // init border view
            val borderViewLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, higToolbarBorderHeight)
            borderViewLayoutParams.gravity = Gravity.BOTTOM
            borderView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_periwinkle))
            // Hidden by default; setBorderVisible below applies the attribute value.
            borderView.visibility = View.GONE
            addView(borderView, borderViewLayoutParams)

            // higAlpha is the title's alpha from 0 to 255; -1, its default, leaves it opaque.
            if (titleAlpha != -1) setTitleAlpha(titleAlpha / 255f)
            setBorderVisible(showBorder)

            setTitle(title)

            // Called last so its colors replace the semi_black title color and accent tint set
            // above. In dark mode accentColor is already white, which setThemeMode reapplies.
            setThemeMode(themeMode)
            // No attribute may be read after this call, since it returns the TypedArray to the
            // pool.
            recycle()
        }
    }


    /**
     * This is read from the view, so it reflects both setBackButtonTitle overloads.
     */
    val backButtonTitle: CharSequence?
        get() = backButton.text

    val themeMode: Int
        get() = storedThemeMode

    val title: CharSequence?
        get() = titleView.text
    val titleAlpha: Float
        get() = titleView.alpha
    val isBackButtonVisible: Boolean
        get() = backButton.visibility == VISIBLE
    val isBorderVisible: Boolean
        get() = borderView.visibility == VISIBLE

    /**
     * Tints the icon and sizes it to the icon dimension. The default color is fetched at call
     * time. In light mode the color is cached so later setThemeMode calls keep it, and in dark
     * mode the cache resets to white. Example: a red icon set in light mode, then
     * setThemeMode(THEME_MODE_DARK), stays red.
     */
    fun setBackButtonIcon(@DrawableRes resId: Int, color: Int = fetchAccentColor()) {
        val icon = ContextCompat.getDrawable(context, resId)?.mutate()
        icon?.setTint(color)
        cacheColor = if (themeMode != THEME_MODE_LIGHT){
            Color.WHITE
        }else{
            color
        }
        icon?.setBounds(0, 0, higToolbarIconSize, higToolbarIconSize)
        backButton.setCompoundDrawables(icon, null, null, null)
    }

    fun setBackButtonOnClickListener(onClickListener: (View) -> Unit) {
        backButton.setOnClickListener { onClickListener.invoke(it) }
    }

    /**
     * Tints the start drawable, which must be non-null, and the text. It leaves cacheColor alone,
     * so a later setThemeMode can replace this tint.
     */
    fun setBackButtonTint(color: Int) {
        backButton.compoundDrawables[0].setTint(color)
        backButton.setTextColor(color)
    }

    fun setBackButtonTitle(@StringRes resId: Int) {
        backButton.setText(resId)
    }

    fun setBackButtonTitle(title: CharSequence?) {
        backButton.text = title
        storedBackButtonTitle = title
    }

    fun setBackButtonVisible(visible: Boolean) {
        backButton.visibility = if (visible) VISIBLE else GONE
        storedBackButtonVisible = visible
    }

    fun setBorderVisible(visible: Boolean) {
        borderView.visibility = if (visible) VISIBLE else GONE
        storedBorderVisible = visible
    }

    fun setPlayButtonOnClickListener(onClickListener: (View) -> Unit) {
    }

    /**
     * In both modes a non-white cacheColor is used for the back icon and text. Otherwise light
     * mode uses the accent color and dark mode uses white, while the title becomes semi_black or
     * white. The back button's start drawable must be non-null.
     */
    fun setThemeMode(themeMode: Int) {
        when (themeMode) {
            THEME_MODE_LIGHT -> {
                val themeColor = if (cacheColor== Color.WHITE) {
                    fetchAccentColor()
                } else {
                    cacheColor
                }

                backButton.compoundDrawables[0].setTint(themeColor)
                backButton.setTextColor(themeColor)
                titleView.setTextColor(ContextCompat.getColor(context, R.color.semi_black))
            }
            THEME_MODE_DARK -> {
                val themeColor = if (cacheColor== Color.WHITE) {
                    Color.WHITE
                } else {
                    cacheColor
                }
                backButton.compoundDrawables[0].setTint(themeColor)
                backButton.setTextColor(themeColor)
                titleView.setTextColor(Color.WHITE)
            }
        }
        Log.d(TAG, "init setThemeMode")

        // The mode is stored after the colors are applied, so themeMode still returns the previous
        // mode during the branch above.
        storedThemeMode = themeMode
    }

    fun setTitle(@StringRes resId: Int) {
        titleView.setText(resId)
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
        storedTitle = title
    }

    /**
     * Takes alpha in the 0 to 1 range; init converts the 0 to 255 attribute, so 128 becomes about
     * 0.5.
     */
    fun setTitleAlpha(alpha: Float) {
        titleView.alpha = alpha
    }

    /**
     * The title is copied from the activity only when updateTitle is true. The back listener
     * replaces any set through setBackButtonOnClickListener, and the button's visibility is the
     * inverse of hideBackButton.
     */
    fun setupActivity(activity: Activity, hideBackButton: Boolean = false, updateTitle: Boolean = true) {
        if (updateTitle) {
            titleView.text = activity.title
        }
        backButton.setOnClickListener { activity.onBackPressed() }
        setBackButtonVisible(!hideBackButton)
    }
}
