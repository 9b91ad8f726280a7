/*
 * Shows a row of digit cells for entering a PIN, driven by an EditText that is fully transparent
 * and kept empty. Typed digits and delete key releases become key codes pushed onto mKeyQueue.
 * updateView then takes one code, edits cacheText around the cursor mSelectedItem, repaints every
 * cell and notifies onTextChangedListener. cacheText holds one character per cell, with a space
 * meaning empty. Clicking a cell moves the cursor and shows the soft keyboard, and the IME done
 * action is forwarded to onCompleteKeyDownListener.
 */
package com.iflytek.home.app.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.iflytek.home.app.R

import java.util.LinkedList

class PinView : FrameLayout {

    companion object {
        private val DEFAULT_ITEM_BORDER_RADIUS = R.dimen.pin_view_default_item_border_radius
        private val DEFAULT_ITEM_BORDER_WIDTH = R.dimen.pin_view_default_item_border_width
        private const val DEFAULT_ITEM_COUNT = 6
        private val DEFAULT_TEXT_SIZE = R.dimen.pin_view_default_item_text_size
        private const val TAG = "PinView"
        /**
         * KEYCODE_0 to KEYCODE_9 are consecutive, so keyCode - KEYCODE_0 gives the digit and digit
         * + KEYCODE_0 gives the code, as used below.
         */
        private val NUMBER_KEYS = arrayOf(
                KeyEvent.KEYCODE_0,
                KeyEvent.KEYCODE_1,
                KeyEvent.KEYCODE_2,
                KeyEvent.KEYCODE_3,
                KeyEvent.KEYCODE_4,
                KeyEvent.KEYCODE_5,
                KeyEvent.KEYCODE_6,
                KeyEvent.KEYCODE_7,
                KeyEvent.KEYCODE_8,
                KeyEvent.KEYCODE_9
        )
        private val DEFAULT_ITEM_TEXT_COLOR = ColorStateList.valueOf(Color.BLACK)
        private val DEFAULT_ITEM_BORDER_COLOR = ColorStateList.valueOf(Color.BLACK)
    }

    interface OnTextChangedListener {
        /**
         * value is the whole cell string with spaces for empty cells; isEnd is true only when the
         * last cell's character changed and is now a digit.
         */
        fun onTextChanged(value: String, isEnd: Boolean)
    }

    interface OnCompleteKeyDownListener {
        fun onCompleteKeyDown()
    }

    /**
     * 数字点击后的输入时获取焦点的EditView
     */
    private lateinit var mEditText: EditText

    /**
     * Index i here matches cacheText[i].
     */
    private val numberViewArray = ArrayList<CheckedTextView>()

    /**
     * Template only; each cell gets its own mutated copy so per-cell tints stay independent.
     */
    private var mItemBackground: Drawable?=null
    private var mItemBorderRadius = 0
    private var mItemBorderWidth = 0

    private lateinit var mItemContainer: LinearLayout

    /**
     * 单元格间距
     */
    private var mItemMargin = 0

    /**
     * 选中的下标
     */
    private var mSelectedItem: Int = 0

    private var mItemTextSize: Int = 0

    private var mItemCount: Int = DEFAULT_ITEM_COUNT

    private var mItemTextColor: ColorStateList = DEFAULT_ITEM_TEXT_COLOR

    private var mItemBorderColor: ColorStateList = DEFAULT_ITEM_BORDER_COLOR

    /**
     * 输入字段被填充颜色
     */
    private var mItemBorderColorFilled: ColorStateList = DEFAULT_ITEM_BORDER_COLOR
    /**
     * 输入字段获取焦点颜色
     */
    private var mItemBorderColorFocused: ColorStateList = DEFAULT_ITEM_BORDER_COLOR

    /**
     * After initView it always has mItemCount characters.
     */
    private var cacheText = ""

    /**
     * 用于缓存按键的队列
     */
    private val mKeyQueue = LinkedList<Int>()

    /**
     * 处理删除键
     */
    private val textKeyListener = View.OnKeyListener { _, keyCode, event ->
        if (event.action == KeyEvent.ACTION_UP) {
            when {
                keyCode == KeyEvent.KEYCODE_DEL -> {
                    // push adds at the head of the queue, and updateView's poll takes from the
                    // head.
                    mKeyQueue.push(keyCode)
                    updateView()
                }
            }
        }
        // Returning false leaves the event to the EditText's own handling.
        return@OnKeyListener false
    }

    fun closeInput() {
        context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE)
                .run {
                    if (this is InputMethodManager) {
                        hideSoftInputFromWindow(mEditText.windowToken, 0)
                    }
                }
    }

    /**
     * Each edit of the hidden field is turned into a key code and the field is emptied again.
     */
    private val editTextListener = object : TextWatcher {
        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s != null && s.length == 1) {
                try {
                    s.toString().toInt()
                        .let {
                            // Example: "7" becomes KEYCODE_0 + 7, which is KEYCODE_7.
                            mKeyQueue.push(it + KeyEvent.KEYCODE_0)
                        }
                    updateView()
                } catch (e: NumberFormatException) {
                    // A lone "-", allowed by the signed number flag, fails to parse here and is
                    // only cleared.
                    e.printStackTrace()
                } finally {
                    // Clearing re-enters onTextChanged with an empty string, which the empty
                    // branch ignores, so no loop follows.
                    mEditText.setText("")
                }
            } else if (s!=null&&s.isEmpty()) {
                return
            } else {
                // Longer text, such as a paste, is dropped without being applied.
                mEditText.setText("")
            }
        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    /**
     * Includes the spaces of empty cells, e.g. "12    " on six cells.
     */
    val text: String
        get() = cacheText

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(
        context: Context, attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        initView(context, attrs, defStyleAttr)

    }

    private fun initView(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) {
        val typedArray = context.theme.obtainStyledAttributes(
                attrs, R.styleable.PinView, defStyleAttr, 0
        )
        // Fixes the length of cacheText and the number of cells created below.
        mItemCount = typedArray.getInt(R.styleable.PinView_item_count, DEFAULT_ITEM_COUNT)
        mItemMargin = typedArray.getDimensionPixelSize(
                R.styleable.PinView_item_margin,
                resources.getDimensionPixelSize(R.dimen.pin_view_default_item_margin)
        )
        mItemTextColor =
                typedArray.getColorStateList(R.styleable.PinView_item_text_color)
                    ?: DEFAULT_ITEM_TEXT_COLOR
        mItemTextSize = typedArray.getDimensionPixelSize(
                R.styleable.PinView_item_text_size,
                resources.getDimensionPixelSize(DEFAULT_TEXT_SIZE)
        )
        mItemBorderWidth = typedArray.getDimensionPixelSize(
                R.styleable.PinView_item_border_width,
                resources.getDimensionPixelSize(DEFAULT_ITEM_BORDER_WIDTH)
        )
        mItemBorderRadius = typedArray.getDimensionPixelSize(
                R.styleable.PinView_item_border_radius,
                resources.getDimensionPixelSize(DEFAULT_ITEM_BORDER_RADIUS)
        )
        mItemBorderColor = typedArray.getColorStateList(R.styleable.PinView_item_border_color) ?: DEFAULT_ITEM_BORDER_COLOR

        // Filled and focused colours fall back to the plain border colour when unset.
        mItemBorderColorFilled = typedArray.getColorStateList(R.styleable.PinView_item_border_color_filled) ?: mItemBorderColor
        mItemBorderColorFocused = typedArray.getColorStateList(R.styleable.PinView_item_border_color_focused) ?: mItemBorderColor
        typedArray.recycle()
        mItemBackground = GradientDrawable().apply {
            cornerRadius = mItemBorderRadius.toFloat()
            setStroke(mItemBorderWidth, mItemBorderColor)
            color = ColorStateList.valueOf(Color.TRANSPARENT)
        }
        mEditText = EditText(context).apply {
            maxLines = 1
            // Invisible but focusable, it receives keyboard input while the cells only display it.
            alpha = 0F
            // Non-digit characters are filtered in editTextListener, not by this input type.
            setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
            addTextChangedListener(editTextListener)
            setOnKeyListener(textKeyListener)
            imeOptions = EditorInfo.IME_ACTION_DONE
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onCompleteKeyDownListener?.onCompleteKeyDown()
                }
                return@setOnEditorActionListener false
            }
        }
        addView(mEditText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })

        mItemContainer = LinearLayout(context).apply {
            isClickable = true
        }
        // Added after the EditText, the cell row is drawn over it in the same area.
        addView(mItemContainer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        })
        numberViewArray.clear()
        for (i in 0 until mItemCount) {
            cacheText += " "
            val textView = CheckedTextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mItemTextSize.toFloat())
                gravity = Gravity.CENTER
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                background = mItemBackground?.constantState?.newDrawable()?.mutate()
                setOnClickListener {
                    // A cell can be chosen only if its index is at most the trimmed length; with
                    // "12    " cells 0 to 2 are selectable, and clicking cell 4 keeps the old
                    // cursor.
                    if (cacheText.trim().count() >= i) {
                        mSelectedItem = i
                    }

                    this@PinView.requestInput()
                    // With an empty key queue updateView only repaints, showing the newly focused
                    // cell.
                    updateView()
                }
            }
            mItemContainer.addView(textView, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0
            ).apply {
                weight = 1F
                leftMargin = mItemMargin / 2
                rightMargin = mItemMargin / 2
            })
            numberViewArray!!.add(textView)
        }

        // Runs after layout so cell widths are known; heights are set equal to widths to make
        // square cells, then cells are painted and the hidden field takes focus.
        mItemContainer.post {
            //设置输入框的宽高 -> 设置成一样
            for (childView in numberViewArray) {
                var params = childView.layoutParams
                params.height = childView.width
                childView.layoutParams = params
            }
            updateView()
            mEditText.requestFocus()
        }
    }

    /**
     * Trace: "125   " with cursor 3: cell 3 is a space, so the cursor moves to 2, and because cell
     * 3 is empty, cell 2 is blanked, giving "12    ". On "123456" with cursor 5, only the 6 is
     * cleared and the cursor stays.
     */
    private fun backspace() {
        val currentIndexIsSpace = cacheText[mSelectedItem] == ' '
        cacheText = cacheText.substring(0, mSelectedItem) +
                ' ' + if (mSelectedItem < cacheText.length) cacheText.substring(mSelectedItem + 1) else ""
        if (currentIndexIsSpace && mSelectedItem > 0)
            --mSelectedItem
        // Blanks the cell under the cursor again when the following cell is empty, which clears
        // the digit the cursor stepped back onto.
        if (mSelectedItem < mItemCount - 1 && cacheText[mSelectedItem + 1] == ' ') {
            cacheText = cacheText.substring(0, mSelectedItem) +
                    ' ' + if (mSelectedItem < cacheText.length) cacheText.substring(mSelectedItem + 1) else ""
        }

    }

    /**
     * Overwrites the cell at the cursor and advances; at the last cell the cursor stays, so
     * further digits overwrite it. Example: "12    ", cursor 2, digit 5 gives "125   ", cursor 3.
     */
    private fun insertDigit(num: Int) {
        cacheText = cacheText.substring(0, mSelectedItem) +
                    num +cacheText.substring(mSelectedItem+1)
        if(mSelectedItem<mItemCount-1){++mSelectedItem}

    }

    var onTextChangedListener: OnTextChangedListener? = null
    var onCompleteKeyDownListener: OnCompleteKeyDownListener? = null

    /**
     * 得到键值队列，判断最后一个键类型，并修改输入值重新填充。
     */
    internal fun updateView() {

        // Snapshot for detecting a change and computing isEnd.
        val pre = cacheText.toString()
        // poll returns null on an empty queue, which matches no branch, so the call only repaints.
        val keyCode = mKeyQueue.poll()
        // trim drops leading and trailing spaces, so this counts from the first to the last digit.
        val charCount = cacheText.trim().length
        when {
            // Keeps the first mSelectedItem - 1 characters and appends the digit after them.
            keyCode in NUMBER_KEYS&&mSelectedItem==charCount && mSelectedItem >= mItemCount -> {
                cacheText = cacheText.substring(0,mSelectedItem-1) + (keyCode - KeyEvent.KEYCODE_0)
            }
            // A digit is applied only when the cursor is within or right after the filled span;
            // otherwise it is dropped.
            keyCode in NUMBER_KEYS&&(mSelectedItem==charCount || mSelectedItem<charCount) -> {
                insertDigit(keyCode - KeyEvent.KEYCODE_0)
            }
            keyCode == KeyEvent.KEYCODE_DEL -> backspace()
        }
        // Tints apply in order, so a selected filled cell ends with the focused colour, and only
        // cells that are neither get the plain border colour.
        numberViewArray.forEachIndexed { i, it ->
            val isFilled = cacheText[i] != ' '
            val isSelected = mSelectedItem == i
            it.text = cacheText[i].toString()
            if (isFilled) {
                it.background.setTint(mItemBorderColorFilled.defaultColor)
            }
            if (isSelected) {
                it.background.setTint(mItemBorderColorFocused.defaultColor)
            }
            if(!isFilled&&!isSelected){
                it.background.setTint(mItemBorderColor.defaultColor)
            }
        }
        // Example on six cells: "12345 " to "123456" reports isEnd true; clearing the 6 reports
        // false.
        if(pre!=cacheText) {
            onTextChangedListener?.onTextChanged(
                    cacheText, pre[mItemCount - 1] != cacheText[mItemCount - 1] && cacheText[mItemCount - 1] != ' '
            )
        }
        return
    }

    /**
     * 输入法
     */
    fun requestInput() {
        // Focusing the hidden field first makes it the target the soft keyboard is shown for.
        mEditText.requestFocus()
        context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE)
                .run {
                    if (this is InputMethodManager) {
                        showSoftInput(mEditText, InputMethodManager.SHOW_FORCED)
                    }
                }
    }
}
