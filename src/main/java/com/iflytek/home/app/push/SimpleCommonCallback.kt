package com.iflytek.home.app.push

import android.util.Log
import com.alibaba.sdk.android.push.CommonCallback

/**
 * A push-service callback that only logs the outcome; subclasses add their own handling.
 */
open class SimpleCommonCallback : CommonCallback {
    override fun onSuccess(response: String?) {
        Log.d(TAG, "onSuccess: $response")
    }

    override fun onFailed(errorCode: String?, errorMessage: String?) {
        Log.w(TAG, "onFailed: $errorCode, $errorMessage")
    }

    companion object {
        private const val TAG = "SimpleCommonCallback"
    }
}
