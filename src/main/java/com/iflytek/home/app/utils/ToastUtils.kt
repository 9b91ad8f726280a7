/*
 * Context extensions that show a toast right away and return it: the resource-id form uses the
 * platform layout, the text form inflates transient_notification_compat and puts the text into its
 * message view, and the top-level form skips a null context or text.
 */
package com.iflytek.home.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import com.iflytek.home.app.R

fun Context.toast(res: Int, duration: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, res, duration).apply { show() }

@SuppressLint("InflateParams")
fun Context.toast(text: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast {
    val toast = Toast(this)

    // Inflated without a parent because a toast view has none, which is why the lint check is
    // suppressed.
    val linearLayout = (this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.transient_notification_compat, null)
    val tv = linearLayout.findViewById(R.id.message) as TextView
    tv.text = text
    toast.view = linearLayout
    toast.duration = duration
    return toast.apply { show() }
}

/**
 * Plain form for callers that hold a possibly null context; does nothing without a context.
 */
fun toast(context: Context?, text: CharSequence?) {
    if (context != null && text != null) {
        context.toast(text)
    }
}
