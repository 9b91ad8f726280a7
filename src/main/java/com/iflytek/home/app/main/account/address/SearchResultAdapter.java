/*
 * Holds two buffers filled by separate asynchronous searches and a shown list rebuilt from them.
 * updateKeyword must run before results of a new keyword arrive, because add calls carrying any
 * other query are ignored. Each add rebuilds listItemModels as a fresh list, ahead items first.
 * The adapter itself calls no notify method, so the caller refreshes the view, for example once
 * isReady is true.
 */
package com.iflytek.home.app.main.account.address;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.R;
import com.iflytek.home.app.model.ListItemModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The places found for the search keyword. Each keystroke asks for two result sets, the
 * city-wide ones (added ahead) and the nearby ones (added behind); results of an older keyword
 * are dropped, and the adapter is ready once both sets of the current keyword are in.
 */
public class SearchResultAdapter extends RecyclerView.Adapter<SearchResultAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<ListItemModel> ahead = new ArrayList<>();
    private final List<ListItemModel> behind = new ArrayList<>();
    private List<ListItemModel> listItemModels = new ArrayList<>();
    private String keyword = "";
    /**
     * Set when a result set for the current keyword arrives, even if that set is empty.
     */
    private boolean aheadIn;
    private boolean behindIn;
    private OnItemClickListener onItemClickListener;

    /**
     * Clears the buffers but not listItemModels, so the old results stay shown until the first set
     * for the new keyword merges.
     */
    public void updateKeyword(String keyword) {
        this.keyword = keyword;
        ahead.clear();
        behind.clear();
        aheadIn = false;
        behindIn = false;
    }

    public void addAhead(String query, List<ListItemModel> items) {
        // Drops stale replies. After typing "ca" and then "caf", a late reply for "ca" is ignored.
        // TextUtils.equals also treats two nulls as equal.
        if (TextUtils.equals(query, keyword)) {
            // A second call with the same query appends again rather than replacing.
            ahead.addAll(items);
            aheadIn = true;
            merge();
        }
    }

    public void addBehind(String query, List<ListItemModel> items) {
        if (TextUtils.equals(query, keyword)) {
            behind.addAll(items);
            behindIn = true;
            merge();
        }
    }

    /**
     * If ahead arrives with 3 items, this stays false until behind arrives, even with 0 items; the
     * merged list then holds 3.
     */
    public boolean isReady() {
        return aheadIn && behindIn;
    }

    private void merge() {
        // A new list each time, so a list returned earlier by getListItemModels is not changed
        // afterwards.
        List<ListItemModel> merged = new ArrayList<>(ahead);
        merged.addAll(behind);
        listItemModels = merged;
    }

    public List<ListItemModel> getListItemModels() {
        return listItemModels;
    }

    /**
     * Replaces the shown list directly, bypassing the buffers; the next add for the current
     * keyword overwrites it with a fresh merge.
     */
    public void setListItemModels(List<ListItemModel> listItemModels) {
        this.listItemModels = listItemModels;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_result, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ListItemModel item = listItemModels.get(position);
        holder.title.setText(item.title);
        holder.subTitle.setText(item.subTitle);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // Reads the holder's current position at tap time, since rows may have moved since
                // they were bound.
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return listItemModels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subTitle;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            subTitle = itemView.findViewById(R.id.sub_title);
        }
    }
}
