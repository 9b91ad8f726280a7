/*
 * Multi-type list adapter that also serves as an ItemsProvider, answering item queries from the
 * RecyclerView it was given rather than from its own item list.
 */
package com.iflytek.home.app.main.music;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.visibility_list.items.ListItem;
import com.iflytek.home.app.visibility_list.scroll_utils.ItemsProvider;

import kotlin.jvm.internal.Intrinsics;

import me.drakeet.multitype.MultiTypeAdapter;

public final class MusicAdapter extends MultiTypeAdapter implements ItemsProvider {

    private final RecyclerView recyclerView;

    public MusicAdapter(RecyclerView recyclerView) {
        Intrinsics.checkParameterIsNotNull(recyclerView, "recyclerView");
        this.recyclerView = recyclerView;
    }

    @Override
    public ListItem getListItem(int position) {
        // Returns the holder at that adapter position only when it implements ListItem; a position
        // with no attached holder, or a holder of another type, gives null.
        RecyclerView.ViewHolder findViewHolderForAdapterPosition = this.recyclerView.findViewHolderForAdapterPosition(position);
        return (ListItem) (!(findViewHolderForAdapterPosition instanceof ListItem) ? null : findViewHolderForAdapterPosition);
    }

    public final RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    @Override
    public int listItemSize() {
        // Counts every adapter row, including rows whose holders are not ListItem.
        return getItemCount();
    }
}
