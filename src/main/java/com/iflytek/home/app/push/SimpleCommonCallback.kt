package com.iflytek.home.app.push

import android.util.Log
import com.alibaba.sdk.android.push.CommonCallback

/**
 * A push-service callback that only logs the outcome; subclasses add their own handling.
 */
open class SimpleCommonCallback : CommonCallback {
    override fun onSuccess(p0: String?) {
        Log.d(TAG, "onSuccess: $p0")
    }

    override fun onFailed(p0: String?, p1: String?) {
        Log.w(TAG, "onFailed: $p0, $p1")
    }

    companion object {
        private const val TAG = "SimpleCommonCallback"
    }
}
