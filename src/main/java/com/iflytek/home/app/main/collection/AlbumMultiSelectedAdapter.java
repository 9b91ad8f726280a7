/*
 * Shows collected songs as rows with title, artist, cover image and an optional check circle,
 * followed by one load-more footer row. The checked set is shared state. Check changes on a row
 * add or remove that row's song, setSelectedAll fills or clears the set, and every bind reads it
 * back to restore the reused holder's check state. Clicking a row while checkable clicks its check
 * box before the item click listener runs, so both listeners fire. The setters only store values
 * and do not refresh rows, so changes show only after the adapter is notified.
 */
package com.iflytek.home.app.main.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.iflytek.home.app.R;
import com.iflytek.home.app.extensions.NumberExtensionsKt;
import com.iflytek.home.app.main.music.LoadingHolder;
import com.iflytek.home.app.main.music.MusicStateStore;
import com.iflytek.home.app.model.CollectionSong;
import com.iflytek.home.app.model.MusicState;
import com.iflytek.home.app.model.Song;
import com.iflytek.home.app.view.CircleCheckBox;
import com.iflytek.home.app.view.OnItemClickListener;
import com.iflytek.home.app.view.OnItemStateChangedListener;
import com.iflytek.home.app.widget.RoundedCornersTransformation;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class AlbumMultiSelectedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<CollectionSong> collections = new ArrayList<>();
    private boolean isCheckable = false;

    private OnItemClickListener onItemClickListener;
    private OnItemStateChangedListener onItemStateChangedListener;

    private final Set<CollectionSong> checkedCollections = new HashSet<>();

    private boolean isSelectedAll = false;

    private boolean isLoadFinished = false;

    @Override
    public int getItemViewType(int position) {
        // The footer always takes the last position: with 3 songs the count is 4, so position 3
        // gets the footer layout and positions 0 to 2 get song rows.
        if (position+1 == getItemCount()) {
            return R.layout.item_load_more;
        }
        return R.layout.item_album_select;
    }

    @Override
    public int getItemCount() {
        // one extra row for the load-more footer
        if (collections.size() > 0) {
            // With 0 songs this returns 0, so an empty list shows no footer at all.
            return collections.size() + 1;
        }
        return 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup container, int viewType) {

        RecyclerView.ViewHolder viewHolder;

        // Every view type other than the footer inflates the album row layout and gets an
        // ItemViewHolder.
        switch (viewType) {
            case R.layout.item_collection_v2: {
                View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_album_select, container, false);
                viewHolder = new ItemViewHolder(view);
                break;
            }
            case R.layout.item_load_more: {
                View view = LayoutInflater.from(container.getContext()).inflate(viewType, container, false);
                viewHolder = new LoadingHolder(view);
                break;
            }
            default: {
                View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_album_select, container, false);
                viewHolder = new ItemViewHolder(view);
                break;
            }
        }

        // Listeners are attached once per holder at creation. They read the adapter position when
        // they fire, so they stay correct after the holder is rebound to another song.
        if (viewHolder instanceof ItemViewHolder) {
            var holder = viewHolder;
            viewHolder.itemView.setOnClickListener(view -> {
                // performClick toggles the check box, which runs its change listener below. The
                // checked set and the state listener therefore update before the item click
                // listener is called.
                if (isCheckable()) {
                    ((ItemViewHolder) holder).getSelectedView().performClick();
                }
                if (onItemClickListener != null) {
                    var itemView = holder.itemView;
                    var position = ((ItemViewHolder) holder).getAdapterPosition();
                    onItemClickListener.onItemClick(container, itemView, position);
                }
            });
            ((ItemViewHolder) viewHolder).getSelectedView().setOnCheckedChangeListener(
                (v, c) -> {
                    // The footer comes after every song, so a bound song row's adapter position is
                    // a valid index into collections. A row no longer bound is ignored.
                    var dataPosition = ((ItemViewHolder) holder).getAdapterPosition();
                    if (dataPosition == RecyclerView.NO_POSITION) {
                        return Unit.INSTANCE;
                    }
                    var data = collections.get(dataPosition);
                    if (c) {
                        // The set is a HashSet, so checking an already checked song changes
                        // nothing; CollectionSong's equality decides what counts as the same song.
                        checkedCollections.add(data);
                    } else {
                        checkedCollections.remove(data);
                    }
                    if (onItemStateChangedListener != null) {
                        var itemView = holder.itemView;
                        var position = ((ItemViewHolder) holder).getAdapterPosition();
                        onItemStateChangedListener.onItemStateChanged(container, itemView, position);
                    }
                    return Unit.INSTANCE;
                }
            );
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            var album = collections.get(position);
            var itemHolder = (ItemViewHolder) holder;
            itemHolder.getTitleView().setText(album.getName());
            itemHolder.getArtistView().setText(album.getArtist());
            // The title is marked selected when the row's song id equals the currently playing
            // music id. Objects.equals treats two nulls as equal, so a song with a null id matches
            // when nothing is playing.
            MusicState musicState = MusicStateStore.INSTANCE.getMusicState();
            Song music = musicState != null ? musicState.getMusic() : null;
            itemHolder.getTitleView().setSelected(
                Objects.equals(album.getId(), music != null ? music.getId() : null)
            );

            // The check circle is hidden entirely, not just disabled, when the list is not in
            // checkable mode.
            itemHolder.getSelectedView().setVisibility(isCheckable ? View.VISIBLE : View.GONE);
            // Holders are reused, so the check state is set again on every bind. Rows show as
            // checked when every song in the list is checked, or when this song is in the
            // checked set.
            itemHolder.getSelectedView().setChecked(isSelectedAll() || checkedCollections.contains(album));
            // Songs reported as unavailable get a disabled title.
            itemHolder.getTitleView().setEnabled(album.getAvailable());

            // load album
            var crossFadeFactory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
            var context = holder.itemView.getContext();
            // Glide shows the rounded placeholder until the cover loads, then cross-fades it in.
            // The image is center-cropped first and its corners rounded to 6 dp after that, so the
            // rounding applies to the cropped shape. Both source and transformed images are cached
            // on disk.
            Glide
                .with(context)
                .load(album.getMusicImg())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade(crossFadeFactory))
                .placeholder(R.drawable.ic_placeholder_round_6)
                .transform(
                    new MultiTransformation(
                        new CenterCrop(),
                        new RoundedCornersTransformation(NumberExtensionsKt.dp2Px(6), 0)
                    )
                )
                .into(itemHolder.getAlbumImage());
        } else if (holder instanceof LoadingHolder) {
            ((LoadingHolder) holder).showLoading(isLoadFinished);
        }
    }

    /**
     * Looks up the row's four views once per holder, so binding does not search the view tree
     * again.
     */
    public static final class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView  titleView;
        private final TextView  artistView;
        private final CircleCheckBox  selectedView;

        private final ImageView albumImage;

        public ItemViewHolder(@NonNull View view) {
            super(view);
            titleView = view.findViewById(R.id.item_title);
            artistView = view.findViewById(R.id.item_subtitle);
            selectedView = view.findViewById(R.id.song_selected);
            albumImage = view.findViewById(R.id.item_image);
        }

        public final CircleCheckBox getSelectedView() {
            return selectedView;
        }

        public final TextView getTitleView() {
            return titleView;
        }

        public final TextView getArtistView() {
            return artistView;
        }

        public final ImageView getAlbumImage() {
            return albumImage;
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so edits made through it change what the adapter
     * shows.
     */
    public final ArrayList<CollectionSong> getDataSet() {
        return collections;
    }
    public final void  setDataSet(ArrayList<CollectionSong> collections) {
        // Stores the given list by reference. Songs already in the checked set stay there even if
        // they are not in the new list.
        this.collections = collections;
    }
    public final boolean isCheckable() {
        return isCheckable;
    }
    public final void setCheckable(boolean isCheckable) {
        this.isCheckable = isCheckable;
    }
    public final Set<CollectionSong> getCheckedCollections() {
        // The live set is returned, so callers read and change the same set the rows use.
        return checkedCollections;
    }
    public final OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }
    public final void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public final OnItemStateChangedListener getOnItemStateChangedListener() {
        return onItemStateChangedListener;
    }
    public final void setOnItemStateChangedListener(OnItemStateChangedListener onItemStateChangedListener) {
        this.onItemStateChangedListener = onItemStateChangedListener;
    }

    /**
     * The result is true when every song in the list is in the checked set. With 4 songs and all 4
     * checked it is true, and an empty list with nothing checked also gives true.
     */
    public final boolean isSelectedAll() {
        // The size test short-circuits: with 2 songs checked out of 4 the result is false without
        // scanning the list.
        return checkedCollections.size() >= collections.size()
            && checkedCollections.containsAll(collections);
    }

    public final void setSelectedAll(boolean selectedAll) {
        if (selectedAll) {
            // Checking all adds every song currently in the list. Unchecking clears the whole set,
            // including songs no longer in the list.
            checkedCollections.addAll(collections);
        } else {
            checkedCollections.clear();
        }
        this.isSelectedAll = selectedAll;
    }

    public final boolean isLoadFinished() {
        return isLoadFinished;
    }

    public final void setLoadFinished(boolean loadFinished) {
        isLoadFinished = loadFinished;
    }
}
