/*
 * Builds and shows a modal alert dialog from a custom layout, with a title, an optional message
 * and a row of equal-width text buttons. Builder gathers the texts and button callbacks and passes
 * them to the constructor, which does all view setup at once. Nothing appears until show() is
 * called. Each button dismisses the dialog before running its callback, which receives the alert
 * itself.
 */
package com.iflytek.home.app.widget

import android.animation.AnimatorInflater
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible

import com.iflytek.home.app.R

class HigAlert(
    context: Context,
    title: String,
    message: String? = null,
    buttons: Array<HigAlert.AlertButton>
) {

    /**
     * Holds the label and callback for one button; the callback is handed the HigAlert whose
     * button was pressed.
     */
    class AlertButton(
        val text: String,
        val onClickListener: (HigAlert) -> Unit
    )

    class Builder(val context: Context) {
        /**
         * Defaults are an empty title and a null message, and the constructor treats a null
         * message as no message and hides the message view.
         */
        private var title: String = ""
        private var message: String? = null
        private val buttons = mutableListOf<AlertButton>()
        fun setTitle(@StringRes titleResId: Int) = apply { title = context.getString(titleResId) }
        fun setMessage(@StringRes string: Int) = apply { message = context.getString(string) }

        fun setTitle(title: String) = apply { this.title = title }
        fun setMessage(message: String) = apply { this.message = message }

        fun addButton(@StringRes textResId: Int, onClickListener: (HigAlert) -> Unit) = apply {
            buttons.add(AlertButton(context.getString(textResId), onClickListener))
        }

        fun addButton(text: String, onClickListener: (HigAlert) -> Unit) = apply {
            buttons.add(AlertButton(text, onClickListener))
        }

        /**
         * toTypedArray copies the list, so buttons added after build() do not reach the built
         * alert; show() builds a fresh alert on each call.
         */
        fun build() = HigAlert(context, title, message, buttons.toTypedArray())
        fun show(): HigAlert = build().show()
    }

    private val dialog: Dialog

    init {
        val builder = AlertDialog.Builder(context)
        val inflater = LayoutInflater.from(context)
        val rootView = inflater.inflate(R.layout.dialog_alert_hig, null, false)
        builder.setView(rootView)
        // Back presses and outside touches do not close the dialog, so closing is left to
        // dismiss(), which every button calls.
        builder.setCancelable(false)

        dialog = builder.create()
        // The feature is requested here, before show(). The transparent background leaves only the
        // inflated layout drawn, and a null window is only logged.
        dialog.window?.let {
            it.requestFeature(Window.FEATURE_NO_TITLE)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } ?: Log.w("Dialog", "dialog window not init")

        val titleView = rootView.findViewById<View>(R.id.title) as? TextView
        titleView?.text = title

        (rootView.findViewById<View>(R.id.message) as? TextView)?.text = message
        (rootView.findViewById<View>(R.id.message) as? TextView)?.let { it.isVisible = !message.isNullOrEmpty() }

        // The divider must exist and be a child of a ConstraintLayout, or the lookup or cast
        // fails. It is anchored under the message when there is one, else under the title, each
        // with its own top margin; the params are reassigned only when the anchor changes.
        val dividerView = rootView.findViewById<View>(R.id.divider)
        val dividerLayoutParams = dividerView.layoutParams as ConstraintLayout.LayoutParams
        if (message.isNullOrEmpty()) {
            if (dividerLayoutParams.topToBottom != R.id.title) {
                dividerLayoutParams.topToBottom = R.id.title
                dividerLayoutParams.topMargin = context.resources.getDimensionPixelSize(R.dimen.hig_alert_divider_margin)
                dividerView.layoutParams = dividerLayoutParams
            }
        } else {
            if (dividerLayoutParams.topToBottom != R.id.message) {
                dividerLayoutParams.topToBottom = R.id.message
                dividerLayoutParams.topMargin = context.resources.getDimensionPixelSize(R.dimen.hig_alert_divider_margin_with_message)
                dividerView.layoutParams = dividerLayoutParams
            }
        }

        val buttonsLayout = rootView.findViewById<LinearLayout>(R.id.buttons)
        buttonsLayout?.let { layout ->
            val buttonHeight = context.resources.getDimensionPixelSize(R.dimen.hig_alert_button_height)
            // Every button after the first gets a thin vertical separator before it, so three
            // buttons yield two separators.
            buttons.forEachIndexed { index, button ->
                if (index > 0 && index < buttons.size) {
                    layout.addView(View(context).apply { setBackgroundColor(ContextCompat.getColor(context, R.color.light_periwinkle)) }, LinearLayout.LayoutParams(
                        context.resources.getDimensionPixelSize(R.dimen.divider_height),
                        buttonHeight
                    )
                    )
                }

                AppCompatTextView(context).apply {
                    gravity = Gravity.CENTER
                    text = button.text
                    setTextColor(ContextCompat.getColor(context, R.color.campus_blue))
                    // The dialog is already dismissed when the callback runs, so a callback can
                    // call show() on the alert it receives to reopen it.
                    setOnClickListener {
                        this@HigAlert.dismiss()
                        button.onClickListener.invoke(this@HigAlert)
                    }
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.drawable.animator_alpha_0p67)
                    // Zero width with weight 1 splits the space left after the fixed-width
                    // separators equally among the buttons.
                    layout.addView(this, LinearLayout.LayoutParams(0, buttonHeight).also {
                        it.weight = 1f
                    })
                }
            }
        }
    }


    fun dismiss() = dialog.dismiss()

    /**
     * Returns this so show() can end a builder chain; the dialog is created once in init, so one
     * instance can be shown and dismissed repeatedly.
     */
    fun show(): HigAlert {
        dialog.show()
        return this
    }
}
