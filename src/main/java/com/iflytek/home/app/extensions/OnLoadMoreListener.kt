package com.iflytek.home.app.extensions

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls back when a downward scroll shows the last item of a LinearLayoutManager list. Callers
 * guard against loading twice themselves.
 */
class OnLoadMoreListener(private val callback: Callback) : RecyclerView.OnScrollListener() {

    interface Callback {
        fun onLoadMore()
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (dy <= 0) return
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val itemCount = layoutManager.itemCount
        if (itemCount > 0 && layoutManager.findLastVisibleItemPosition() >= itemCount - 1) {
            callback.onLoadMore()
        }
    }
}
