package com.iflytek.home.app.device.help

import android.view.View
import android.widget.TextView

import com.github.nukc.stateview.StateView
import com.iflytek.home.app.R

/**
 * Hooks the retry button of the help screen's error state to reload the device product info.
 */
internal class HelpInflateListener(
    private val activity: HelpActivity,
    private val clientId: String?
) :
    StateView.OnInflateListener {

    override fun onInflate(state: Int, view: View) {
        // state 1 is the error view
        if (state == 1) {
            val errorView = view.findViewById<TextView>(R.id.tv_error)
            errorView.setOnClickListener(RetryClickListener())
        }
    }

    /**
     * Inner, so each click reads the enclosing listener's activity and client id.
     */
    private inner class RetryClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            activity.stateView?.showLoading()
            // With a null or empty client id, a retry only calls c() on the state view and reloads
            // nothing.
            if (!clientId.isNullOrEmpty()) {
                activity.getDeviceProductInfo(clientId)
            }
        }
    }

}
