/*
 * Lists search results as rows: a tag row at position 0, songs at positions 1..n, and a load-more
 * footer at n+1. An empty list shows no rows at all. Row types are layout IDs, so
 * onCreateViewHolder can inflate the layout straight from the type. loadingFinish sets isFinished
 * and refreshes the end of the list, so the footer changes from a spinner to the finish text.
 * Tapping a song row passes that Song to action.
 */
package com.iflytek.home.app.main.search;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.iflytek.home.app.R;
import com.iflytek.home.app.model.Song;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;

public final class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Function1<Song, Unit> action;
    /**
     * Controls whether the footer shows the finish text or the spinner. It is read each time the
     * footer is bound.
     */
    private boolean isFinished;

    /**
     * Kept as the caller's own list, so items the caller adds appear only after a notify call such
     * as loadingFinish.
     */
    private final ArrayList<Song> musicList;

    public static final class ItemHolder extends RecyclerView.ViewHolder {
        private final TextView artist;
        private final TextView name;

        public ItemHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.name = (TextView) itemView.findViewById(R.id.music_name);
            this.artist = (TextView) itemView.findViewById(R.id.artist);
        }

        public final TextView getArtist() {
            return this.artist;
        }

        public final TextView getName() {
            return this.name;
        }
    }

    public static final class LoadingHolder extends RecyclerView.ViewHolder {
        private final TextView finishText;
        private final ProgressBar progressBar;

        public LoadingHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
            View findViewById = itemView.findViewById(R.id.finish_text);
            Intrinsics.checkExpressionValueIsNotNull(findViewById, "itemView.findViewById(R.id.finish_text)");
            this.finishText = (TextView) findViewById;
        }

        /**
         * When finished is true, the footer gets a white background and finish text with no
         * spinner. Otherwise it shows the spinner on a blue_grey_100 background.
         */
        public final void showLoading(boolean finished) {
            if (finished) {
                this.itemView.setBackgroundColor(Color.WHITE);
                ProgressBar progressBar = this.progressBar;
                Intrinsics.checkExpressionValueIsNotNull(progressBar, "progressBar");
                progressBar.setVisibility(View.GONE);
                this.finishText.setVisibility(View.VISIBLE);
                return;
            }
            ProgressBar progressBar = this.progressBar;
            Intrinsics.checkExpressionValueIsNotNull(progressBar, "progressBar");
            progressBar.setVisibility(View.VISIBLE);
            this.finishText.setVisibility(View.GONE);
            View itemView = this.itemView;
            Intrinsics.checkExpressionValueIsNotNull(itemView, "itemView");
            itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.blue_grey_100));
        }
    }

    /**
     * Holds the tag row and also the empty FrameLayout made for any unknown type. Nothing is bound
     * to it.
     */
    public static final class TagHolder extends RecyclerView.ViewHolder {
        public TagHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
        }
    }

    public SearchAdapter(ArrayList<Song> musicList, Function1<? super Song, Unit> action) {
        super();
        Intrinsics.checkParameterIsNotNull(musicList, "musicList");
        Intrinsics.checkParameterIsNotNull(action, "action");
        this.musicList = musicList;
        this.action = (Function1<Song, Unit>) action;
    }

    public int getItemCount() {
        // Songs plus a leading tag row and a trailing loading row
        if (this.musicList.size() > 0) {
            return this.musicList.size() + 2;
        }
        return 0;
    }

    /**
     * Example with 3 songs: the count is 5, so position 0 is the tag, positions 1 to 3 are songs,
     * and position 4 (4 + 1 == 5) is load_more.
     */
    public int getItemViewType(int position) {
        return (this.musicList.size() <= 0 || position != 0) ? position + 1 == getItemCount() ? R.layout.item_load_more : R.layout.item_search_music : R.layout.layout_search_tag;
    }

    public final void loadingFinish(boolean finish) {
        this.isFinished = finish;
        // Refreshes only the end of the list, including the footer. With 5 songs the range starts
        // at 3 and covers 7 - 3 = 4 rows (positions 3 to 6). With fewer than two songs the start
        // would be negative, so the whole list is refreshed.
        if (this.musicList.size() - 2 >= 0) {
            notifyItemRangeChanged(this.musicList.size() - 2, getItemCount() - (this.musicList.size() - 2));
        } else {
            notifyDataSetChanged();
        }
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        if (getItemViewType(position) == R.layout.item_search_music) {
            ItemHolder itemHolder = (ItemHolder) holder;
            // Subtracts one because the tag row takes position 0.
            Object obj = this.musicList.get(position - 1);
            Intrinsics.checkExpressionValueIsNotNull(obj, "musicList[position - 1]");
            final Song music = (Song) obj;
            TextView name = itemHolder.getName();
            Intrinsics.checkExpressionValueIsNotNull(name, "holder.name");
            name.setText(music.getName());
            TextView artist = itemHolder.getArtist();
            Intrinsics.checkExpressionValueIsNotNull(artist, "holder.artist");
            artist.setText(music.getArtist());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    SearchAdapter.this.action.invoke(music);
                }
            });
        } else if (getItemViewType(position) == R.layout.item_load_more) {
            ((LoadingHolder) holder).showLoading(this.isFinished);
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        if (viewType == R.layout.item_load_more) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            return new LoadingHolder(view);
        } else if (viewType != R.layout.item_search_music) {
            // The tag type inflates layout_search_tag. Any other unknown type gets a bare
            // FrameLayout.
            return viewType != R.layout.layout_search_tag ? new TagHolder(new FrameLayout(parent.getContext())) : new TagHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_search_tag, parent, false));
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_music, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            return new ItemHolder(view);
        }
    }
}
