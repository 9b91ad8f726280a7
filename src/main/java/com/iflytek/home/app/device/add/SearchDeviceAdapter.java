/*
 * Lists search results as rows inflated from item_search_device, each with a Glide-loaded icon and
 * a name. The adapter owns its items list: setItems copies a result list into it, and clear
 * empties it and redraws. A click on a row's item layout passes the matching Product to the
 * onItemClick callback.
 */
package com.iflytek.home.app.device.add;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.R;
import com.iflytek.home.app.model.Product;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

public final class SearchDeviceAdapter extends RecyclerView.Adapter<SearchDeviceAdapter.SearchDeviceHolder> {
    private final Function1<Product, Unit> onItemClick;
    /**
     * Created in the constructor and refilled in place, so it is never replaced and never shares
     * the caller's list.
     */
    private List<Product> items;

    /**
     * Unlike setItems, this signals the change, so the rows disappear at once.
     */
    public final void clear() {
        items.clear();
        this.notifyDataSetChanged();
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Name and icon are set on every bind because holders are recycled. A new Glide request into
     * the same ImageView replaces any earlier load still running for it.
     */
    public void onBindViewHolder(SearchDeviceHolder holder, int position) {
        Product item = this.items.get(position);
        TextView nameTextView = holder.getNameTextView();
        Intrinsics.checkExpressionValueIsNotNull(nameTextView, "holder.nameTextView");
        nameTextView.setText(item.getName());

        RequestBuilder builder = Glide
                .with(holder.getIconImageView())
                .load(item.getImage());

        com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder fadeFactory = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder();
        fadeFactory.setCrossFadeEnabled(true);

        builder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeFactory.build()));
        // Error and placeholder share one square drawable, so a failed load looks the same as one
        // still pending.
        RequestBuilder drawable = (RequestBuilder) ((RequestBuilder) builder
                .error(R.drawable.ic_placeholder_square))
                .placeholder(R.drawable.ic_placeholder_square);
        drawable.into(holder.getIconImageView());
    }

    public SearchDeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_search_device, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(view, "view");
        final SearchDeviceHolder holder = new SearchDeviceHolder(view);
        // Clicks are taken by the item layout, not by itemView. The position is read at click
        // time, and NO_POSITION, reported for a row no longer bound, is skipped.
        holder.getItem().setOnClickListener(new View.OnClickListener() {
            public final void onClick(View clicked) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Product product = items.get(position);
                onItemClick.invoke(product);
            }
        });
        return holder;
    }

    /**
     * Copies the given results into the owned list; no change is signalled to the RecyclerView
     * here.
     */
    public final void setItems(ArrayList<Product> items) {
        Intrinsics.checkParameterIsNotNull(items, "items");
        this.items.clear();
        this.items.addAll(items);
    }

    public SearchDeviceAdapter(Function1<? super Product, Unit> onItemClick) {
        super();
        Intrinsics.checkParameterIsNotNull(onItemClick, "onItemClick");
        this.onItemClick = (Function1) onItemClick;
        this.items = (new ArrayList<Product>());
    }


    public final class SearchDeviceHolder extends RecyclerView.ViewHolder {
        private final LinearLayout item;
        private final ImageView iconImageView;
        private final TextView nameTextView;

        public final LinearLayout getItem() {
            return item;
        }

        public final ImageView getIconImageView() {
            return iconImageView;
        }

        public final TextView getNameTextView() {
            return nameTextView;
        }

        /**
         * Looks up the item layout, icon and name once per inflated row. The casts throw
         * ClassCastException if the layout uses other view classes for these ids.
         */
        public SearchDeviceHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.item = (LinearLayout) itemView.findViewById(R.id.item);
            this.iconImageView = (ImageView) itemView.findViewById(R.id.iv_device_icon);
            this.nameTextView = (TextView) itemView.findViewById(R.id.tv_device_name);
        }
    }

}
