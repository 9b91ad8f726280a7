/*
 * Shows a SongList as numbered song rows followed by one footer row that toggles between a spinner
 * and a finish label. The list is set with setSongList and grown with appendSongs; neither sends a
 * notify, so a caller that changes the data must notify the RecyclerView itself. Each song row
 * compares its song id with the song in MusicStateStore to show a playing animation in place of
 * the rank, coloring available songs and graying the rest. Taps on a row body and on its more
 * button go to the two callbacks given to the constructor, the latter with the row's current
 * position.
 */
package com.iflytek.home.app.main.music;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.iflytek.home.app.R;
import com.iflytek.home.app.model.MusicState;
import com.iflytek.home.app.model.PlayState;
import com.iflytek.home.app.model.Song;
import com.iflytek.home.app.model.SongList;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;

public final class SongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the song whose row body was tapped.
     */
    final Function1<Song, Unit> onItemClickListener;
    /**
     * Receives the adapter position and the song of the row whose more button was tapped.
     */
    private final Function2<Integer, Song, Unit> onMoreClickListener;
    /**
     * Null until setSongList is called; while it is null, or its items are null or empty, the
     * adapter shows no rows, not even the footer.
     */
    private SongList songList;
    /**
     * Footer state: false shows the spinner, true shows the finish label.
     */
    private boolean isFinished;

    public SongsAdapter(Function1<? super Song, Unit> onItemClickListener, Function2<? super Integer, ? super Song, Unit> onMoreClickListener) {
        Intrinsics.checkParameterIsNotNull(onItemClickListener, "onItemClickListener");
        Intrinsics.checkParameterIsNotNull(onMoreClickListener, "onMoreClickListener");
        this.onItemClickListener = (Function1<Song, Unit>) onItemClickListener;
        this.onMoreClickListener = (Function2<Integer, Song, Unit>) onMoreClickListener;
    }

    /**
     * Adds to the existing items in place and does nothing when no list or no items list has been
     * set, so the first page must come through setSongList.
     */
    public final void appendSongs(ArrayList<Song> songs) {
        Intrinsics.checkParameterIsNotNull(songs, "songs");
        SongList songList2 = this.songList;
        if (songList2 != null) {
            ArrayList<Song> items = songList2.getItems();
            if (items != null) {
                items.addAll(songs);
            }
        }
    }

    // Non-empty lists get one extra row for the load-more footer.
    public int getItemCount() {
        // Example: 5 songs give 6 rows, positions 0 to 4 for songs and 5 for the footer; a null
        // list, null items or zero songs give 0.
        SongList songList2 = this.songList;
        if (songList2 == null) {
            return 0;
        }
        if (songList2 == null) {
            Intrinsics.throwNpe();
            throw null;
        } else if (songList2.getItems() == null) {
            return 0;
        } else {
            SongList songList3 = this.songList;
            if (songList3 == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            ArrayList<Song> items = songList3.getItems();
            if (items == null) {
                Intrinsics.throwNpe();
                throw null;
            } else if (items.size() <= 0) {
                return 0;
            } else {
                SongList songList4 = this.songList;
                if (songList4 == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                ArrayList<Song> items2 = songList4.getItems();
                if (items2 == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                return items2.size() + 1;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The last position is the footer: with 5 songs getItemCount is 6, so position 5 gives
        // item_load_more and 0 to 4 give item_song. The layout ids double as the view types.
        return position + 1 == getItemCount() ? R.layout.item_load_more : R.layout.item_song;
    }

    public final SongList getSongList() {
        return songList;
    }

    /**
     * Stores the footer state and redraws only the footer, at position items.size(), the index
     * just past the last song. With no songs there is no footer, so only the flag is kept for the
     * next bind.
     */
    public final void loadingFinish(boolean isFinished) {
        this.isFinished = isFinished;
        SongList songList2 = this.songList;
        if (songList2 != null) {
            if (songList2 == null) {
                Intrinsics.throwNpe();
                throw null;
            } else if (songList2.getItems() != null) {
                SongList songList3 = this.songList;
                if (songList3 == null) {
                    Intrinsics.throwNpe();
                    throw null;
                }
                ArrayList<Song> items = songList3.getItems();
                if (items == null) {
                    Intrinsics.throwNpe();
                    throw null;
                } else if (items.size() > 0) {
                    SongList songList4 = this.songList;
                    if (songList4 == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    ArrayList<Song> items2 = songList4.getItems();
                    if (items2 == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    notifyItemChanged(items2.size());
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int titleColor;
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // Rows are bound by view type, which getItemViewType derives from position, so the cast
        // matches the holder onCreateViewHolder made for that type.
        if (getItemViewType(position) == R.layout.item_song) {
            SongHolder songHolder = (SongHolder) holder;
            Context context = holder.itemView.getContext();
            SongList songList2 = this.songList;
            if (songList2 != null) {
                ArrayList<Song> items = songList2.getItems();
                if (items != null) {
                    Object obj = items.get(position);
                    Intrinsics.checkExpressionValueIsNotNull(obj, "it[position]");
                    final Song song = (Song) obj;
                    // Rank is 1-based: position 0 shows 1.
                    songHolder.getRank().setText(String.valueOf(position + 1));
                    songHolder.getTitle().setText(song.getName());
                    songHolder.getArtist().setText(song.getArtist());
                    View artist = songHolder.getArtist();
                    CharSequence artistName = song.getArtist();
                    // The artist line is hidden when the artist is null or empty.
                    artist.setVisibility(!(artistName == null || artistName.length() == 0) ? View.VISIBLE : View.GONE);
                    // With no state or no music the current id is null, and TextUtils.equals is
                    // true for two nulls, so then a song whose id is null also counts as current.
                    MusicState musicState = MusicStateStore.INSTANCE.getMusicState();
                    Song music = musicState != null ? musicState.getMusic() : null;
                    boolean isCurrent = TextUtils.equals(music != null ? music.getId() : null, song.getId());
                    // The current song shows the Lottie icon in place of its rank; it animates
                    // only when playing is TRUE, and a false or null value pauses it.
                    if (isCurrent) {
                        songHolder.getIvPlaying().setVisibility(View.VISIBLE);
                        songHolder.getRank().setVisibility(View.GONE);
                        MusicState musicState2 = MusicStateStore.INSTANCE.getMusicState();
                        PlayState playState = musicState2 != null ? musicState2.getPlayState() : null;
                        Boolean playing = playState != null ? playState.getPlaying() : null;
                        if (Intrinsics.areEqual(playing, Boolean.TRUE)) {
                            songHolder.getIvPlaying().playAnimation();
                        } else {
                            songHolder.getIvPlaying().pauseAnimation();
                        }
                    } else {
                        // Non-current rows hide and pause the icon, since a recycled holder may
                        // still be animating from an earlier song.
                        songHolder.getIvPlaying().setVisibility(View.GONE);
                        songHolder.getIvPlaying().pauseAnimation();
                        songHolder.getRank().setVisibility(View.VISIBLE);
                    }
                    // Only an available value of TRUE gets normal colors, with the current song's
                    // title in campus_blue; false or null grays both lines.
                    if (Intrinsics.areEqual(song.getAvailable(), Boolean.TRUE)) {
                        titleColor = ContextCompat.getColor(context, R.color.song_title_color);
                        if (isCurrent) {
                            titleColor = ContextCompat.getColor(context, R.color.campus_blue);
                        }
                        songHolder.getTitle().setTextColor(titleColor);
                        songHolder.getArtist().setTextColor(ContextCompat.getColor(context, R.color.song_artist_color));
                    } else {
                        songHolder.getTitle().setTextColor(ContextCompat.getColor(context, R.color.gray_400));
                        songHolder.getArtist().setTextColor(ContextCompat.getColor(context, R.color.gray_400));
                    }
                    // A new listener is set on each bind, capturing this row's song, so a recycled
                    // holder never reports the song it showed before.
                    songHolder.getSongContent().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View it) {
                            onItemClickListener.invoke(song);
                        }
                    });
                    // The favorite icon shows only when liked is TRUE.
                    songHolder.getIvFav().setVisibility(Intrinsics.areEqual(song.getLiked(), Boolean.TRUE) ? View.VISIBLE : View.GONE);
                    // The more button reads the holder's position at click time rather than the
                    // bound position, so a row moved since binding still reports its own song.
                    // Clicks while the holder has no position (-1) or a position past the song
                    // list are ignored.
                    songHolder.getIvMore().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            SongList songList2 = getSongList();
                            if (songList2 != null) {
                                ArrayList<Song> items = songList2.getItems();
                                if (items != null) {
                                    int size = items.size();
                                    int adapterPosition = ((SongHolder) holder).getAdapterPosition();
                                    if (adapterPosition >= 0 && size > adapterPosition) {
                                        Function2 moreClick = onMoreClickListener;
                                        Integer integer = Integer.valueOf(((SongHolder) holder).getAdapterPosition());
                                        Object obj = items.get(((SongHolder) holder).getAdapterPosition());
                                        Intrinsics.checkExpressionValueIsNotNull(obj, "items[holder.adapterPosition]");
                                        moreClick.invoke(integer, (Song) obj);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        } else if (getItemViewType(position) == R.layout.item_load_more) {
            ((LoadingHolder) holder).showLoading(isFinished);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        // The footer type gets a LoadingHolder; every other type, including item_song, gets a
        // SongHolder built from item_song.
        if (viewType != R.layout.item_load_more) {
            if (viewType != R.layout.item_song) {
                View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
                Intrinsics.checkExpressionValueIsNotNull(inflate, "LayoutInflater.from(pare…item_song, parent, false)");
                return new SongHolder(inflate);
            }
            View inflate2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(inflate2, "LayoutInflater.from(pare…item_song, parent, false)");
            return new SongHolder(inflate2);
        }
        View inflate3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(inflate3, "LayoutInflater.from(pare…load_more, parent, false)");
        return new LoadingHolder(inflate3);
    }

    /**
     * Replaces the list reference without notifying; the adapter keeps this same object, and
     * appendSongs adds to its items.
     */
    public final void setSongList(SongList songList2) {
        this.songList = songList2;
    }

    /**
     * Looks up a song row's views once at creation; each lookup throws if its id is missing from
     * the layout, so item_song must contain all seven.
     */
    public static final class SongHolder extends RecyclerView.ViewHolder {
        private final FrameLayout songContent;
        private TextView rank;
        private TextView title;
        private TextView artist;
        private final LottieAnimationView ivPlaying;
        private final ImageView ivMore;
        private final ImageView ivFav;

        public SongHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            View findViewById = itemView.findViewById(R.id.song_content);
            Intrinsics.checkExpressionValueIsNotNull(findViewById, "itemView.findViewById(R.id.song_content)");
            songContent = (FrameLayout) findViewById;
            View findViewById2 = itemView.findViewById(R.id.song_rank);
            Intrinsics.checkExpressionValueIsNotNull(findViewById2, "itemView.findViewById(R.id.song_rank)");
            rank = (TextView) findViewById2;
            View findViewById3 = itemView.findViewById(R.id.song_title);
            Intrinsics.checkExpressionValueIsNotNull(findViewById3, "itemView.findViewById(R.id.song_title)");
            title = (TextView) findViewById3;
            View findViewById4 = itemView.findViewById(R.id.song_artist);
            Intrinsics.checkExpressionValueIsNotNull(findViewById4, "itemView.findViewById(R.id.song_artist)");
            artist = (TextView) findViewById4;
            View findViewById5 = itemView.findViewById(R.id.iv_icon_playing);
            Intrinsics.checkExpressionValueIsNotNull(findViewById5, "itemView.findViewById(R.id.iv_icon_playing)");
            ivPlaying = (LottieAnimationView) findViewById5;
            View findViewById6 = itemView.findViewById(R.id.iv_more);
            Intrinsics.checkExpressionValueIsNotNull(findViewById6, "itemView.findViewById(R.id.iv_more)");
            ivMore = (ImageView) findViewById6;
            View findViewById7 = itemView.findViewById(R.id.iv_fav);
            Intrinsics.checkExpressionValueIsNotNull(findViewById7, "itemView.findViewById(R.id.iv_fav)");
            ivFav = (ImageView) findViewById7;
        }

        public final TextView getArtist() {
            return artist;
        }

        public final ImageView getIvFav() {
            return ivFav;
        }

        public final ImageView getIvMore() {
            return ivMore;
        }

        public final LottieAnimationView getIvPlaying() {
            return ivPlaying;
        }

        public final TextView getRank() {
            return rank;
        }

        public final FrameLayout getSongContent() {
            return songContent;
        }

        public final TextView getTitle() {
            return title;
        }

        public final void setArtist(TextView artist) {
            Intrinsics.checkParameterIsNotNull(artist, "<set-?>");
            this.artist = artist;
        }

        public final void setRank(TextView rank) {
            Intrinsics.checkParameterIsNotNull(rank, "<set-?>");
            this.rank = rank;
        }

        public final void setTitle(TextView title) {
            Intrinsics.checkParameterIsNotNull(title, "<set-?>");
            this.title = title;
        }
    }
}
