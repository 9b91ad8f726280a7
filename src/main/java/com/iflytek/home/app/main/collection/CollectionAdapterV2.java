/*
 * Backs a RecyclerView of collected songs, with one row per CollectionSong followed by a single
 * load-more footer row. Each row shows the title, artist and a 1-based rank, or a Lottie playing
 * animation when its id matches the music in MusicStateStore. In checkable mode each row shows a
 * CircleCheckBox whose changes add songs to or remove them from checkedCollections, and callers
 * read that set through getCheckedCollections. Row clicks, more-button clicks and check changes go
 * to optional listeners together with the holder's adapter position. The setters only store
 * values, so rows that are already bound keep their look until the RecyclerView binds them again.
 */
package com.iflytek.home.app.main.collection;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.iflytek.home.app.R;
import com.iflytek.home.app.main.music.LoadingHolder;
import com.iflytek.home.app.main.music.MusicStateStore;
import com.iflytek.home.app.model.CollectionSong;
import com.iflytek.home.app.model.MusicState;
import com.iflytek.home.app.model.PlayState;
import com.iflytek.home.app.model.Song;
import com.iflytek.home.app.view.CircleCheckBox;
import com.iflytek.home.app.view.OnItemClickListener;
import com.iflytek.home.app.view.OnItemStateChangedListener;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class CollectionAdapterV2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   private boolean isCheckable;
   private boolean isLoadFinished;
   /**
    * More actions are on until setMoreEnable(false) turns them off. The flag shows the more button
    * and drives how the playing row looks.
    */
   private boolean isMoreEnable = true;
   /**
    * Only setSelectedAll writes this field. Nothing in this class reads it back.
    */
   private boolean isSelectedAll;
   private OnItemClickListener onItemClickListener;
   private OnItemClickListener onItemMoreClickListener;
   private OnItemStateChangedListener onItemStateChangedListener;
   /**
    * getDataSet returns this same list object, so changes a caller makes to it show up in the
    * adapter at the next bind.
    */
   private ArrayList<CollectionSong> collections = new ArrayList<>();
   /**
    * setDataSet does not clear this set, so it can still hold songs that are no longer in
    * collections.
    */
   private final Set<CollectionSong> checkedCollections = new HashSet<>();

   // Shows the playing animation for the song currently played, the rank otherwise.
   private final void setupItemPlaying(ItemViewHolder holder, CollectionSong song, int position) {
      // playingId stays null when there is no music state or no current music.
      String songId = song.getId();
      MusicState musicState = MusicStateStore.INSTANCE.getMusicState();
      String playingId = null;
      if (musicState != null) {
         Song music = musicState.getMusic();
         if (music != null) {
            playingId = music.getId();
         }
      }

      // Intrinsics.areEqual is null-safe and treats two nulls as equal. A song with a null id
      // therefore counts as playing while nothing is playing.
      if (Intrinsics.areEqual(songId, playingId)) {
         // With more actions disabled, the playing row hides both the animation and the rank.
         holder.getPlayingView().setVisibility(this.isMoreEnable ^ true ? View.GONE : View.VISIBLE);
         holder.getRankView().setVisibility(View.GONE);
         // The playing title is marked selected only while more actions are on.
         holder.getTitleView().setSelected(this.isMoreEnable);
         musicState = MusicStateStore.INSTANCE.getMusicState();
         Boolean playing = null;
         if (musicState != null) {
            PlayState playState = musicState.getPlayState();
            if (playState != null) {
               playing = playState.getPlaying();
            }
         }

         // A null playing flag counts as not playing, so the animation pauses.
         if (Intrinsics.areEqual(playing, true)) {
            holder.getPlayingView().playAnimation();
         } else {
            holder.getPlayingView().pauseAnimation();
         }
      } else {
         TextView rankView = holder.getRankView();
         // Positions start at 0 and ranks at 1, so position 0 shows "1".
         int rank = position + 1;
         StringBuilder builder = new StringBuilder();
         builder.append(rank);
         builder.append("");
         rankView.setText(builder.toString());
         int rankVisibility;
         // In checkable mode the check box replaces the rank, so the rank is hidden.
         if (this.isCheckable) {
            rankVisibility = View.GONE;
         } else {
            rankVisibility = View.VISIBLE;
         }

         holder.getRankView().setVisibility(rankVisibility);
         holder.getPlayingView().setVisibility(View.GONE);
         // A holder recycled from a playing row may still be animating, so the animation is paused
         // here as well as hidden.
         holder.getPlayingView().pauseAnimation();
         holder.getTitleView().setSelected(false);
      }
   }

   public final Set<CollectionSong> getCheckedCollections() {
      return this.checkedCollections;
   }

   public final ArrayList<CollectionSong> getDataSet() {
      return this.collections;
   }

   // One extra row at the end for the load-more footer.
   public int getItemCount() {
      // An empty list gives 0 rows, so no footer is shown either. With 3 songs the count is 4, and
      // the footer sits at position 3.
      if (this.collections.size() > 0) {
         return this.collections.size() + 1;
      }
      return 0;
   }

   public int getItemViewType(int position) {
      boolean isLast;
      // Only the last position gets the footer layout. With 3 songs, position 3 satisfies 3 + 1 ==
      // 4 and gets item_load_more, while positions 0 to 2 get item_collection_v2.
      if (position + 1 == this.getItemCount()) {
         isLast = true;
      } else {
         isLast = false;
      }

      return isLast ? R.layout.item_load_more : R.layout.item_collection_v2;
   }

   public final OnItemClickListener getOnItemClickListener() {
      return this.onItemClickListener;
   }

   public final OnItemClickListener getOnItemMoreClickListener() {
      return this.onItemMoreClickListener;
   }

   public final OnItemStateChangedListener getOnItemStateChangedListener() {
      return this.onItemStateChangedListener;
   }

   public final boolean isCheckable() {
      return this.isCheckable;
   }

   public final boolean isLoadFinished() {
      return this.isLoadFinished;
   }

   public final boolean isMoreEnable() {
      return this.isMoreEnable;
   }

   /**
    * This is worked out from the checked set, not from the field that setSelectedAll writes.
    */
   public final boolean isSelectedAll() {
      boolean selectedAll;
      // containsAll returns true for an empty collections list, so this reports true when there
      // are no songs.
      if (this.checkedCollections.containsAll(this.collections)) {
         selectedAll = true;
      } else {
         selectedAll = false;
      }

      return selectedAll;
   }

   public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      Intrinsics.checkParameterIsNotNull(holder, "holder");
      Object item;
      if (holder instanceof CollectionAdapterV2.ItemViewHolder) {
         // Only song rows reach this branch, and a song row's position is below
         // collections.size(), so the get stays in range.
         item = this.collections.get(position);
         Intrinsics.checkExpressionValueIsNotNull(item, "collections[position]");
         CollectionSong song = (CollectionSong)item;
         CollectionAdapterV2.ItemViewHolder itemHolder = (CollectionAdapterV2.ItemViewHolder)holder;
         itemHolder.getTitleView().setText(song.getName());
         itemHolder.getArtistView().setText(song.getArtist());
         this.setupItemPlaying(itemHolder, song, position);
         ImageView moreView = itemHolder.getMoreView();
         int moreVisibility;
         if (this.isMoreEnable) {
            moreVisibility = View.VISIBLE;
         } else {
            moreVisibility = View.GONE;
         }

         moreView.setVisibility(moreVisibility);
         CircleCheckBox selectedView = itemHolder.getSelectedView();
         int selectedVisibility;
         if (this.isCheckable) {
            selectedVisibility = View.VISIBLE;
         } else {
            selectedVisibility = View.GONE;
         }

         selectedView.setVisibility(selectedVisibility);
         CircleCheckBox checkBox = itemHolder.getSelectedView();
         boolean checked;
         // A row shows as checked when every song is in the set or when its own song is.
         if (this.isSelectedAll() || this.checkedCollections.contains(song)) {
            checked = true;
         } else {
            checked = false;
         }

         checkBox.setChecked(checked);
         // The title is disabled for songs marked as unavailable.
         itemHolder.getTitleView().setEnabled(song.getAvailable());
      } else if (holder instanceof LoadingHolder) {
         ((LoadingHolder)holder).showLoading(this.isLoadFinished);
      }

   }

   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
      Intrinsics.checkParameterIsNotNull(container, "container");
      RecyclerView.ViewHolder viewHolder;
      // Any view type other than the two layouts falls back to a song row.
      if (viewType != R.layout.item_collection_v2) {
         if (viewType != R.layout.item_load_more) {
            View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_collection_v2, container, false);
            Intrinsics.checkExpressionValueIsNotNull(itemView, "LayoutInflater.from(cont\u2026ion_v2, container, false)");
            viewHolder = new CollectionAdapterV2.ItemViewHolder(itemView);
         } else {
            View loadingView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_load_more, container, false);
            Intrinsics.checkExpressionValueIsNotNull(loadingView, "LayoutInflater.from(cont\u2026d_more, container, false)");
            viewHolder = new LoadingHolder(loadingView);
         }
      } else {
         View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_collection_v2, container, false);
         Intrinsics.checkExpressionValueIsNotNull(itemView, "LayoutInflater.from(cont\u2026ion_v2, container, false)");
         viewHolder = new CollectionAdapterV2.ItemViewHolder(itemView);
      }

      // Listeners are attached once per holder. They read getAdapterPosition at event time, so
      // they follow the holder when it is bound to another row.
      if (viewHolder instanceof CollectionAdapterV2.ItemViewHolder) {
         final RecyclerView.ViewHolder holder = viewHolder;
         viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
               // In checkable mode a row tap toggles the check box, which fires the checked-change
               // listener below. The item-click listener is still called afterwards.
               if (CollectionAdapterV2.this.isCheckable()) {
                  ((CollectionAdapterV2.ItemViewHolder)holder).getSelectedView().performClick();
               }

               OnItemClickListener listener = CollectionAdapterV2.this.getOnItemClickListener();
               if (listener != null) {
                  ViewGroup group = container;
                  View itemView = holder.itemView;
                  Intrinsics.checkExpressionValueIsNotNull(itemView, "holder.itemView");
                  // The position passed on can be RecyclerView.NO_POSITION (-1) while the layout
                  // is changing. It is passed as it is.
                  listener.onItemClick(group, itemView, ((CollectionAdapterV2.ItemViewHolder)holder).getAdapterPosition());
               }

            }
         });
         // The more listener receives the more button itself as the view, not the whole row.
         viewHolder.itemView.findViewById(R.id.more).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
               OnItemClickListener listener = CollectionAdapterV2.this.getOnItemMoreClickListener();
               if (listener != null) {
                  ViewGroup group = container;
                  Intrinsics.checkExpressionValueIsNotNull(view, "it");
                  listener.onItemClick(group, view, ((CollectionAdapterV2.ItemViewHolder)holder).getAdapterPosition());
               }

            }
         });

         // Keeps checkedCollections in sync with the row's check box.
         final class CheckedChangeListener extends Lambda implements Function2 {
            CheckedChangeListener() {
               super(2);
            }

            /**
             * The generic Function2 entry point unboxes the Boolean, calls the typed invoke and
             * returns Unit.
             */
            public Object invoke(Object box, Object checked) {
               this.invoke((CircleCheckBox)box, ((Boolean)checked).booleanValue());
               return Unit.INSTANCE;
            }

            public final void invoke(CircleCheckBox box, boolean checked) {
               Intrinsics.checkParameterIsNotNull(box, "<anonymous parameter 0>");
               // A holder with no adapter position is skipped so that collections.get is never
               // called with -1.
               if (((CollectionAdapterV2.ItemViewHolder)holder).getAdapterPosition() < 0) {
                  return;
               }

               Object item = CollectionAdapterV2.this.collections.get(((CollectionAdapterV2.ItemViewHolder)holder).getAdapterPosition());
               Intrinsics.checkExpressionValueIsNotNull(item, "collections[holder.adapterPosition]");
               CollectionSong song = (CollectionSong)item;
               if (checked) {
                  CollectionAdapterV2.this.getCheckedCollections().add(song);
               } else {
                  CollectionAdapterV2.this.getCheckedCollections().remove(song);
               }

               // The listener runs after the set has been updated, so it sees the new checked
               // state.
               OnItemStateChangedListener listener = CollectionAdapterV2.this.getOnItemStateChangedListener();
               if (listener != null) {
                  ViewGroup group = container;
                  View itemView = holder.itemView;
                  Intrinsics.checkExpressionValueIsNotNull(itemView, "holder.itemView");
                  listener.onItemStateChanged(group, itemView, ((CollectionAdapterV2.ItemViewHolder)holder).getAdapterPosition());
               }

            }
         }
         ((CollectionAdapterV2.ItemViewHolder)viewHolder).getSelectedView().setOnCheckedChangeListener(new CheckedChangeListener());
      }

      return viewHolder;
   }

   /**
    * Refreshes the rank or playing animation each time a song row comes back on screen, because
    * MusicStateStore may have changed since the row was bound.
    */
   public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
      Intrinsics.checkParameterIsNotNull(holder, "holder");
      super.onViewAttachedToWindow(holder);
      // The footer holder and holders with no position (-1) are skipped.
      if (holder instanceof CollectionAdapterV2.ItemViewHolder && holder.getAdapterPosition() >= 0) {
         ArrayList<CollectionSong> collections = this.collections;
         CollectionAdapterV2.ItemViewHolder itemHolder = (CollectionAdapterV2.ItemViewHolder)holder;
         Object item = collections.get(itemHolder.getAdapterPosition());
         Intrinsics.checkExpressionValueIsNotNull(item, "collections[holder.adapterPosition]");
         this.setupItemPlaying(itemHolder, (CollectionSong)item, itemHolder.getAdapterPosition());
      }

   }

   public final void setCheckable(boolean isCheckable) {
      this.isCheckable = isCheckable;
   }

   /**
    * Swaps in the caller's list without copying it. It does not notify observers and leaves
    * checkedCollections untouched.
    */
   public final void setDataSet(ArrayList<CollectionSong> collections) {
      Intrinsics.checkParameterIsNotNull(collections, "collections");
      this.collections = collections;
   }

   public final void setLoadFinished(boolean isLoadFinished) {
      this.isLoadFinished = isLoadFinished;
   }

   public final void setMoreEnable(boolean isMoreEnable) {
      this.isMoreEnable = isMoreEnable;
   }

   public final void setOnItemClickListener(OnItemClickListener onItemClickListener) {
      this.onItemClickListener = onItemClickListener;
   }

   public final void setOnItemMoreClickListener(OnItemClickListener onItemMoreClickListener) {
      this.onItemMoreClickListener = onItemMoreClickListener;
   }

   public final void setOnItemStateChangedListener(OnItemStateChangedListener onItemStateChangedListener) {
      this.onItemStateChangedListener = onItemStateChangedListener;
   }

   /**
    * Selecting all adds every song currently in the list. Deselecting clears the whole set,
    * including songs that are no longer in the list.
    */
   public final void setSelectedAll(boolean isSelectedAll) {
      if (isSelectedAll) {
         this.checkedCollections.addAll(this.collections);
      } else {
         this.checkedCollections.clear();
      }

      this.isSelectedAll = isSelectedAll;
   }

   /**
    * Looks up a song row's child views once, when the holder is created, so binding does not
    * repeat findViewById.
    */
   public final class ItemViewHolder extends RecyclerView.ViewHolder {
      private final TextView artistView;
      private final ImageView moreView;
      private final LottieAnimationView playingView;
      private final TextView rankView;
      private final CircleCheckBox selectedView;
      private final TextView titleView;

      public ItemViewHolder(View itemView) {
         super(itemView);
         Intrinsics.checkParameterIsNotNull(itemView, "itemView");
         View view = itemView.findViewById(R.id.song_title);
         Intrinsics.checkExpressionValueIsNotNull(view, "itemView.findViewById(R.id.song_title)");
         this.titleView = (TextView)view;
         view = itemView.findViewById(R.id.song_artist);
         Intrinsics.checkExpressionValueIsNotNull(view, "itemView.findViewById(R.id.song_artist)");
         this.artistView = (TextView)view;
         view = itemView.findViewById(R.id.song_rank);
         Intrinsics.checkExpressionValueIsNotNull(view, "itemView.findViewById(R.id.song_rank)");
         this.rankView = (TextView)view;
         view = itemView.findViewById(R.id.song_selected);
         Intrinsics.checkExpressionValueIsNotNull(view, "itemView.findViewById(R.id.song_selected)");
         this.selectedView = (CircleCheckBox)view;
         view = itemView.findViewById(R.id.more);
         Intrinsics.checkExpressionValueIsNotNull(view, "itemView.findViewById(R.id.more)");
         this.moreView = (ImageView)view;
         view = itemView.findViewById(R.id.iv_icon_playing);
         Intrinsics.checkExpressionValueIsNotNull(view, "itemView.findViewById(R.id.iv_icon_playing)");
         this.playingView = (LottieAnimationView)view;
      }

      public final TextView getArtistView() {
         return this.artistView;
      }

      public final ImageView getMoreView() {
         return this.moreView;
      }

      public final LottieAnimationView getPlayingView() {
         return this.playingView;
      }

      public final TextView getRankView() {
         return this.rankView;
      }

      public final CircleCheckBox getSelectedView() {
         return this.selectedView;
      }

      public final TextView getTitleView() {
         return this.titleView;
      }
   }
}
