/*
 * Runs an action each time a downward scroll reveals the list's last item, via OnLoadMoreListener.
 */
package com.iflytek.home.app.extensions

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.onLoadMore(action: () -> Unit) {
    addOnScrollListener(OnLoadMoreListener(object : OnLoadMoreListener.Callback {
        override fun onLoadMore() {
            action.invoke()
        }
    }))
}
