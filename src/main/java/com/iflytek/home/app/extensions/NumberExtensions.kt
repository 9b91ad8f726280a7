package com.iflytek.home.app.extensions

import com.iflytek.home.app.utils.ScreenUtils

/**
 * Overloads keep the caller's type: float in gives float out, int in gives int out.
 */
fun Float.dp2Px(): Float = ScreenUtils.dpToPx(this).toFloat()

fun Int.dp2Px(): Int = ScreenUtils.dpToPx(this)

/**
 * Plain forms, for callers that pass the value as an argument.
 */
@JvmName("dp2PxOfFloat")
fun dp2Px(dp: Float): Float = dp.dp2Px()

@JvmName("dp2PxOfInt")
fun dp2Px(dp: Int): Int = dp.dp2Px()
