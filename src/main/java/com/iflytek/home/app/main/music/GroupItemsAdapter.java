/*
 * Shows GroupItem entries as rows from item_group with a rounded cover, a name and a subtitle.
 * onCreateViewHolder inflates the row, builds a GroupItemHolder and attaches one click listener
 * per holder, while onBindViewHolder fills the views from groupItems on each bind. The click
 * listener looks up onItemClickListener only when tapped and passes it the parent, the row view
 * and the holder's current adapter position. Because of that lookup, the listener can be set or
 * changed after rows exist.
 */
package com.iflytek.home.app.main.music;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.Transformation;
import com.iflytek.home.app.R;
import com.iflytek.home.app.model.GroupItem;
import com.iflytek.home.app.view.OnItemClickListener;
import com.iflytek.home.app.widget.RoundedCornersTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class GroupItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Held by reference and read on each bind and count; setGroupItems swaps it without notifying,
   * so the caller has to trigger a refresh.
   */
  private ArrayList<GroupItem> groupItems;
  /**
   * May be null, in which case taps are ignored.
   */
  private OnItemClickListener onItemClickListener;

  public final ArrayList<GroupItem> getGroupItems() {
    return this.groupItems;
  }

  public int getItemCount() {
    return this.groupItems.size();
  }

  public final OnItemClickListener getOnItemClickListener() {
    return this.onItemClickListener;
  }

  public void onBindViewHolder(RecyclerView.ViewHolder holder,
          int position) {
    Intrinsics.checkParameterIsNotNull(holder, "holder");
    // onCreateViewHolder only ever returns GroupItemHolder, so this check passes for every holder
    // this adapter makes; a holder of any other type would be left unbound.
    if (holder instanceof GroupItemHolder) {
      Object element = this.groupItems.get(position);
      Intrinsics.checkExpressionValueIsNotNull(element, "groupItems[position]");
      GroupItem item = (GroupItem) element;
      View itemView = holder.itemView;
      Intrinsics.checkExpressionValueIsNotNull(itemView, "holder.itemView");
      Resources resources = itemView.getResources();
      // CenterCrop comes first in the array, so MultiTransformation crops before cutting the
      // rounded corners, whose radius comes from corner_group_item_image.
      Transformation[] transformations = new Transformation[2];
      CenterCrop bitmapTransformation = new CenterCrop();
      transformations[0] = bitmapTransformation;
      transformations[1] = new RoundedCornersTransformation(resources
              .getDimensionPixelSize(R.dimen.corner_group_item_image), 0);

      com.bumptech.glide.load.MultiTransformation multi = new com.bumptech.glide
              .load.MultiTransformation<>(transformations);
      GroupItemHolder groupHolder = (GroupItemHolder) holder;
      ImageView imageView = groupHolder.getImageView();
      Intrinsics.checkExpressionValueIsNotNull(imageView, "holder.imageView");
      // Covers are cached on disk both as downloaded and as transformed, and they cross-fade in
      // from the rounded placeholder.
      RequestBuilder
              requestBuilder = (RequestBuilder) Glide.with(imageView.getContext()).
              load(item.getImage()).diskCacheStrategy(DiskCacheStrategy.ALL);
      com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder crossFadeBuilder = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder();
      crossFadeBuilder.setCrossFadeEnabled(true);
      requestBuilder
              .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(crossFadeBuilder.build()));
      ((RequestBuilder) ((RequestBuilder) requestBuilder.placeholder(R.drawable.ic_placeholder_round_6))
              .transform(multi))
              .into(groupHolder.getImageView());
      TextView titleView = groupHolder.getTitleView();
      Intrinsics.checkExpressionValueIsNotNull(titleView, "holder.titleView");
      titleView.setText(item.getName());
      View subtitleView = groupHolder.getSubtitleView();
      Intrinsics.checkExpressionValueIsNotNull(subtitleView, "holder.subtitleView");
      // The subtitle shows when either the description or the source is present.
      CharSequence otherText = item.getDescription();
      // XOR with true negates the emptiness test. For example, description "" and from "Radio"
      // gives VISIBLE, and both null or empty gives GONE.
      boolean subtitleViewVisible = (otherText == null || otherText.length() == 0) ^ true;
      if (!subtitleViewVisible) {
        otherText = item.getFrom();
        if ((otherText == null || otherText.length() == 0) ^ true) {
          subtitleViewVisible = true;
        } else {
          subtitleViewVisible = false;
        }
      } else {
        subtitleViewVisible = true;
      }

      subtitleView.setVisibility(subtitleViewVisible ?
              View.VISIBLE : View.GONE);
      TextView subtitleView1 = groupHolder.getSubtitleView();
      Intrinsics.checkExpressionValueIsNotNull(subtitleView1, "holder.subtitleView");
      CharSequence description = item.getDescription();
      boolean descriptionEmpty = (description == null) || description.length() == 0;
      // The text follows the same priority: a non-empty description wins, otherwise the source is
      // shown, even when it is also empty and the view is gone.
      subtitleView1.setText(descriptionEmpty ^ true ? item.getDescription() : item.getFrom());
    }
  }

  public RecyclerView.ViewHolder onCreateViewHolder(
          final ViewGroup parent, int viewType) {
    Intrinsics.checkParameterIsNotNull(parent, "parent");
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_group, parent, false);
    Intrinsics.checkExpressionValueIsNotNull(view, "LayoutInflater.from(pare\u2026tem_group, parent, false)");
    final GroupItemHolder holder = new GroupItemHolder(view);
    // Set here rather than in onBindViewHolder so each holder gets one listener for its lifetime;
    // the position is read at click time because the row bound to this holder can change.
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View it) {
        OnItemClickListener listener = getOnItemClickListener();
        if (listener != null) {
          ViewGroup group = parent;
          View itemView = holder.itemView;
          Intrinsics.checkExpressionValueIsNotNull(itemView, "holder.itemView");
          // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the tap lands while the
          // adapter has pending changes, and that value is passed on unchanged.
          listener.onItemClick(group, itemView, holder.getAdapterPosition());
        }

      }
    });
    return holder;
  }

  public final void setGroupItems(ArrayList<GroupItem> groupItems) {
    Intrinsics.checkParameterIsNotNull(groupItems, "<set-?>");
    this.groupItems = groupItems;
  }

  public GroupItemsAdapter(ArrayList<GroupItem> groupItems) {
    super();
    Intrinsics.checkParameterIsNotNull(groupItems, "groupItems");
    this.groupItems = groupItems;
  }

  public final void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  public static final class GroupItemHolder extends RecyclerView.ViewHolder {

    private final ImageView imageView;
    private final TextView titleView;
    private final TextView subtitleView;

    public final ImageView getImageView() {
      return this.imageView;
    }

    public final TextView getSubtitleView() {
      return this.subtitleView;
    }

    public final TextView getTitleView() {
      return this.titleView;
    }

    /**
     * The three child views are found once per holder; the casts require item_group to use an
     * ImageView and two TextViews under those ids.
     */
    public GroupItemHolder(View itemView) {
      super(itemView);
      Intrinsics.checkParameterIsNotNull(itemView, "itemView");
      View child = itemView.findViewById(R.id.group_item_image);
      this.imageView = (ImageView) child;
      child = itemView.findViewById(R.id.group_item_title);
      this.titleView = (TextView) child;
      child = itemView.findViewById(R.id.group_item_subtitle);
      this.subtitleView = (TextView) child;
    }
  }
}
