/*
 * Turns training events into JSON status strings for the web page's CallBackFunction: status 1
 * after a page finish and status 0 with an errorCode on error. A page finish runs the supplied
 * callback first and reports success half a second later.
 */
package com.iflytek.home.sdk

import android.webkit.WebView

import com.iflytek.home.sdk.webview.CallBackFunction

import app.callback.TrainListener
import app.train.TrainTask

import com.google.gson.JsonObject

class LiuShengTrainListener(
    private val function: CallBackFunction,
    private val pageFinishCallback: () -> Unit,
    private val webView: WebView
) : TrainListener {

    override fun onPageFinish() {
        pageFinishCallback()
        // View.postDelayed runs the block on the WebView's UI thread after 500 ms, so the page
        // callback has already returned by then.
        webView.postDelayed({
            val data = JsonObject()
            data.addProperty("status", 1)
            function.onCallBack(data.toString())
        }, 500)
    }

    override fun onTrainFinish(list: List<TrainTask>?) {
    }

    override fun onTrainError(errorCode: String?, message: String?) {
        val data = JsonObject()
        data.addProperty("status", 0)
        // A null errorCode becomes a JSON null. The message argument is not forwarded.
        data.addProperty("errorCode", errorCode)
        function.onCallBack(data.toString())
    }
}
