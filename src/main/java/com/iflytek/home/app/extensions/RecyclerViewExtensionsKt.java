package com.iflytek.home.app.extensions;

import androidx.recyclerview.widget.RecyclerView;

import h.e.a.a_2;
import h.e.b.i_2;
import h.r;

public final class RecyclerViewExtensionsKt {

    public static final void onLoadMore(RecyclerView $receiver, a_2<r> action) {
        i_2.b($receiver, "$this$onLoadMore");
        i_2.b(action, "action");
        // Each call adds a new listener, so calling twice on one view runs action twice per
        // trigger.
        $receiver.addOnScrollListener(new OnLoadMoreListener(
                new OnLoadMoreListener.Callback() {
                    @Override
                    public void onLoadMore() {
                        action.invoke();
                    }
                }));
    }
}
