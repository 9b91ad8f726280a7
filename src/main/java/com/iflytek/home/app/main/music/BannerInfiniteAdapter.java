/*
 * Feeds GroupItem banners to a looping pager. inflateView creates each page from item_head_banner,
 * and bindView loads the item's image into the BannerImageView with Glide and wires a click that
 * opens the item's url. The context and getItem come from LoopingPagerAdapter, which calls these
 * two hooks; autoScrollable is passed straight to it.
 */
package com.iflytek.home.app.main.music;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.asksira.loopingviewpager.LoopingPagerAdapter;
import com.iflytek.home.app.R;
import com.iflytek.home.app.extensions.NumberExtensionsKt;
import com.iflytek.home.app.model.GroupItem;
import com.iflytek.home.app.webview.SDKWebViewActivity;
import com.iflytek.home.app.widget.BannerImageView;
import com.iflytek.home.app.widget.RoundedCornersTransformation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class BannerInfiniteAdapter extends LoopingPagerAdapter<GroupItem> {
  /**
   * A null or empty url is ignored; otherwise SDKWebViewActivity is started from the adapter's
   * context with the url under the "url" extra.
   */
  private final void startWebPage(String url) {
    boolean isEmpty = url == null || url.length() == 0;
    if (!isEmpty) {
      Intent intent = new Intent(this.context, SDKWebViewActivity.class);
      intent.putExtra("url", url);
      this.context.startActivity(intent);
    }

  }

  protected void bindView(View convertView, int position, int viewType) {
    Intrinsics.checkParameterIsNotNull(convertView, "convertView");
    final BannerImageView view = (BannerImageView) convertView.findViewById(R.id.iv_banner);
    final GroupItem item = this.getItem(position);
    RequestBuilder<Drawable> request = Glide.with(this.context).load(item.getImage());
    RequestOptions options = (RequestOptions) (new RequestOptions()).placeholder(R.drawable.ic_banner_placeholder).error(R.drawable.ic_banner_placeholder);
    RequestBuilder<Drawable> requestBuilder = request.apply(options.transform(
            new RoundedCornersTransformation(NumberExtensionsKt.dp2Px(6), 0)));
    com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder crossFadeBuilder = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder();
    // Cross-fade lets the previous drawable fade out as the banner fades in.
    crossFadeBuilder.setCrossFadeEnabled(true);
    requestBuilder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(crossFadeBuilder.build()));
    // Resizes the banner to the loaded image before showing it.
    requestBuilder.into(new com.bumptech.glide.request.target.CustomTarget<Drawable>() {
      public void onLoadCleared(Drawable placeholder) {
      }

      public void onResourceReady(Drawable resource, com.bumptech.glide.request.transition.Transition<? super Drawable>
              transition) {
        Intrinsics.checkParameterIsNotNull(resource, "resource");
        // setSize receives the drawable's intrinsic width and height before setImageDrawable, so
        // the view already has the new dimensions when the image is applied.
        view.setSize(resource.getIntrinsicWidth(), resource.getIntrinsicHeight());
        view.setImageDrawable(resource);
      }
    });
    // The click reads the url from the item captured in this bind; when item is null the url
    // passed on is null, which startWebPage ignores.
    view.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View it) {
        startWebPage(item != null ? item.getUrl() : null);
      }
    });
  }

  protected View inflateView(int position, ViewGroup container, int viewType) {
    Intrinsics.checkParameterIsNotNull(container, "container");
    View view = LayoutInflater.from(container.getContext())
            .inflate(R.layout.item_head_banner, container, false);
    Intrinsics.checkExpressionValueIsNotNull(view, "LayoutInflater.from(cont\u2026banner, container, false)");
    return view;
  }

  /**
   * The null checks run after super because a Java constructor must call super first.
   */
  public BannerInfiniteAdapter(Context context, List<GroupItem> itemList, boolean autoScrollable) {
    super(context, itemList, autoScrollable);
    Intrinsics.checkParameterIsNotNull(context, "context");
    Intrinsics.checkParameterIsNotNull(itemList, "itemList");
  }

  // autoScrollable defaults to true.
  public BannerInfiniteAdapter(Context context, List<GroupItem> itemList) {
    this(context, itemList, true);
  }
}
