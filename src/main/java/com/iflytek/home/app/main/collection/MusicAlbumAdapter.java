/*
 * Binds a list of CollectionSong entries to rows inflated from item_music_album, each showing a
 * rounded cover image, the name, the artist and a more button. The constructor stores the shared
 * list and two callbacks. onCreateViewHolder inflates a row and lets MusicAlbumHolder look up its
 * four child views once, and onBindViewHolder fills them on every bind. Clicks on the whole row go
 * to onItemClickListener and clicks on the more button go to onMoreClickListener, each receiving
 * the song bound at that moment. Songs whose getAvailable is false get both texts in gray_400.
 */
package com.iflytek.home.app.main.collection;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.Transformation;
import com.iflytek.home.app.R;
import com.iflytek.home.app.model.CollectionSong;
import com.iflytek.home.app.widget.RoundedCornersTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;

public final class MusicAlbumAdapter extends RecyclerView.Adapter<MusicAlbumAdapter.MusicAlbumHolder> {

  /**
   * Held by reference, so changes the owner makes to this list show up at the next bind or count;
   * the adapter itself never modifies it.
   */
  private ArrayList<CollectionSong> dataList;
  private final Function1<CollectionSong, Unit> onItemClickListener;
  private final Function1<CollectionSong, Unit> onMoreClickListener;

  public final ArrayList<CollectionSong> getDataList() {
    return this.dataList;
  }

  /**
   * Reads the current list size on each call, so after setDataList or any change to the list the
   * owner has to notify the adapter before the rows match it.
   */
  public int getItemCount() {
    return this.dataList.size();
  }

  public void onBindViewHolder(MusicAlbumHolder holder,
          int position) {
    Intrinsics.checkParameterIsNotNull(holder, "holder");
    View itemView = holder.itemView;
    Intrinsics.checkExpressionValueIsNotNull(itemView, "holder.itemView");
    Context context = itemView.getContext();
    Object item = this.dataList.get(position);
    Intrinsics.checkExpressionValueIsNotNull(item, "dataList[position]");
    CollectionSong item_ = (CollectionSong) item;
    View itemView_ = holder.itemView;
    Intrinsics.checkExpressionValueIsNotNull(itemView_, "holder.itemView");
    Resources resources = itemView_.getResources();
    // CenterCrop sits before the rounded-corner transformation because MultiTransformation applies
    // them in array order, so the corners are cut on the already cropped bitmap rather than on the
    // full source image.
    Transformation[] transformations = new Transformation[2];
    CenterCrop bitmapTransformation = new CenterCrop();
    transformations[0] = bitmapTransformation;
    transformations[1] = new RoundedCornersTransformation(
            resources.getDimensionPixelSize(R.dimen.corner_group_item_image), 0);
    com.bumptech.glide.load.MultiTransformation multi = new com.bumptech.glide
            .load.MultiTransformation<>(transformations);
    ImageView imageView = holder.getImageView();
    Intrinsics.checkExpressionValueIsNotNull(imageView, "holder.imageView");
    // DiskCacheStrategy.ALL keeps both the downloaded and the transformed image on disk, so
    // rebinding a recycled row can reuse the cached cover instead of fetching it again.
    RequestBuilder
            requestBuilder = (RequestBuilder) Glide.with(imageView.getContext()).
            load(item_.getMusicImg()).diskCacheStrategy(DiskCacheStrategy.ALL);
    com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder crossFadeBuilder = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder();
    // With cross-fade enabled the placeholder fades out while the cover fades in, rather than the
    // cover being drawn on top of it.
    crossFadeBuilder.setCrossFadeEnabled(true);
    requestBuilder
            .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(crossFadeBuilder.build()));
    ((RequestBuilder) ((RequestBuilder) requestBuilder.placeholder(R.drawable.ic_placeholder_round_6))
            .transform(multi))
            .into(holder.getImageView());
    TextView titleView = holder.getTitleView();
    Intrinsics.checkExpressionValueIsNotNull(titleView, "holder.titleView");
    titleView.setText(item_.getName());
    View subtitleView = holder.getSubtitleView();
    Intrinsics.checkExpressionValueIsNotNull(subtitleView, "holder.subtitleView");
    CharSequence artist = item_.getArtist();
    // A null or empty artist hides the subtitle with GONE; the text is still set below, to that
    // same null or empty value.
    subtitleView.setVisibility(((artist != null) && (artist.length() != 0))
            ? View.VISIBLE : View.GONE);
    TextView subtitleView1 = holder.getSubtitleView();
    Intrinsics.checkExpressionValueIsNotNull(subtitleView1, "holder.subtitleView");
    subtitleView1.setText(item_.getArtist());
    // Colors are set in both branches because rows are recycled: a row that last showed an
    // unavailable song in gray must get the normal title and artist colors back.
    if (item_.getAvailable()) {
      int availableColor = ContextCompat.getColor(context, R.color.song_title_color);
      holder.getTitleView().setTextColor(availableColor);
      holder.getSubtitleView().setTextColor(ContextCompat
              .getColor(context, R.color.song_artist_color));
    } else {
      holder.getTitleView()
              .setTextColor(ContextCompat.getColor(context, R.color.gray_400));
      holder.getSubtitleView()
              .setTextColor(ContextCompat.getColor(context, R.color.gray_400));
    }

    // Both listeners are replaced on each bind and capture item_, so a recycled row always reports
    // the song it currently shows.
    holder.getIvMore().setOnClickListener(
            new View.OnClickListener() {
              public final void onClick(View it) {
                onMoreClickListener.invoke(item_);
              }
            });
    holder.itemView.setOnClickListener(
            new View.OnClickListener() {
              public final void onClick(View it) {
                onItemClickListener.invoke(item_);
              }
            });
  }

  public MusicAlbumHolder onCreateViewHolder(
          ViewGroup parent, int viewType) {
    Intrinsics.checkParameterIsNotNull(parent, "parent");
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    int layoutId = R.layout.item_music_album;
    View view = inflater.inflate(layoutId, parent, false);
    Intrinsics.checkExpressionValueIsNotNull(view, "view");
    return new MusicAlbumHolder(view);
  }

  /**
   * Swaps in a new list without notifying RecyclerView, so the caller has to trigger the refresh.
   */
  public final void setDataList(ArrayList<CollectionSong> dataList) {
    Intrinsics.checkParameterIsNotNull(dataList, "<set-?>");
    this.dataList = dataList;
  }

  /**
   * All three arguments are checked for null; the callbacks are stored as given and later invoked
   * with the bound song.
   */
  public MusicAlbumAdapter(ArrayList<CollectionSong> dataList,
          Function1<? super CollectionSong, Unit> onItemClickListener,
          Function1<? super CollectionSong, Unit> onMoreClickListener) {
    super();
    Intrinsics.checkParameterIsNotNull(dataList, "dataList");
    Intrinsics.checkParameterIsNotNull(onItemClickListener, "onItemClickListener");
    Intrinsics.checkParameterIsNotNull(onMoreClickListener, "onMoreClickListener");
    this.dataList = dataList;
    Function1
            listener = (Function1<? super CollectionSong, Unit>) onItemClickListener;
    this.onItemClickListener = listener;
    listener = (Function1<? super CollectionSong, Unit>) onMoreClickListener;
    this.onMoreClickListener = listener;
  }

  public static final class MusicAlbumHolder extends RecyclerView.ViewHolder {

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView subtitleView;
    private final ImageView ivMore;

    public final ImageView getImageView() {
      return this.imageView;
    }

    public final ImageView getIvMore() {
      return this.ivMore;
    }

    public final TextView getSubtitleView() {
      return this.subtitleView;
    }

    public final TextView getTitleView() {
      return this.titleView;
    }

    /**
     * Looks up the four child views once per holder so binds avoid repeated findViewById calls;
     * the casts require the layout to use an ImageView for the image and more button and a
     * TextView for the title and subtitle.
     */
    public MusicAlbumHolder(View itemView) {
      super(itemView);
      Intrinsics.checkParameterIsNotNull(itemView, "itemView");
      View child = itemView.findViewById(R.id.group_item_image);
      this.imageView = (ImageView) child;
      child = itemView.findViewById(R.id.group_item_title);
      this.titleView = (TextView) child;
      child = itemView.findViewById(R.id.group_item_subtitle);
      this.subtitleView = (TextView) child;
      child = itemView.findViewById(R.id.iv_more);
      this.ivMore = (ImageView) child;
    }
  }
}
