/*
 * Renders an array of Product objects as rows inflated from item_device_vertical, each showing a
 * name, a description and a picture. setProducts supplies the array that getItemCount and
 * onBindViewHolder read, and null means zero rows. Row clicks go to an optional
 * OnItemClickListener, with the parent, the row view and the adapter position. Images load through
 * Glide with full disk caching, a cross-fade and a white square placeholder.
 */
package com.iflytek.home.app.device.add;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.iflytek.home.app.R;
import com.iflytek.home.app.model.Product;
import com.iflytek.home.app.view.OnItemClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.RequestBuilder;

import kotlin.jvm.internal.Intrinsics;

public final class ProductsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * May be null; getItemCount then reports 0.
     */
    private Product[] products;
    private OnItemClickListener onItemClickListener;

    public int getItemCount() {
        return products != null ? products.length : 0;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return this.onItemClickListener;
    }

    public final Product[] getProducts() {
        return this.products;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        // Only ProductViewHolder rows are filled; other holder types are ignored.
        if (holder instanceof ProductViewHolder) {
            // A null array reports zero rows, so a bind normally has products set. If the array is
            // null here, a NullPointerException is thrown.
            if (products == null) {
                Intrinsics.throwNpe();
                throw null;
            }

            Product product = this.products[position];

            ProductViewHolder productHolder = (ProductViewHolder) holder;
            TextView deviceName = productHolder.getDeviceName();
            if (deviceName != null) {
                deviceName.setText(product.getName());
            }

            // The vendor view shows the product's own desc, not the desc of one of its models.
            TextView deviceVendor = productHolder.getDeviceVendor();
            if (deviceVendor != null) {
                deviceVendor.setText(product.getDesc());
            }

            ImageView devicePicture = productHolder.getDevicePicture();
            // Each child view may be null if findViewById found no match, so each one is checked
            // before it is filled.
            if (devicePicture != null) {
                RequestBuilder<Drawable> builder = (RequestBuilder) Glide
                        .with(devicePicture)
                        .load(product.getImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder fadeFactory = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder();
                fadeFactory.setCrossFadeEnabled(true);
                builder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeFactory.build()));
                // The placeholder is applied through RequestOptions and shows until the image
                // arrives. With cross-fade, it fades out as the image fades in.
                builder.apply((new RequestOptions().placeholder(R.drawable.ic_placeholder_square_white))).
                        into(devicePicture);
            }
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_device_vertical, parent, false);
        Intrinsics.checkExpressionValueIsNotNull(itemView, "LayoutInflater.from(pare…_vertical, parent, false)");

        final ProductViewHolder holder = new ProductViewHolder(itemView);
        // Only the child with id item takes clicks. The position is read when the click happens,
        // so it follows any shift of rows since the row was created.
        holder.itemView.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // The field is read at click time, so a listener set after the row was created is
                // still used. A null listener means the click is ignored.
                OnItemClickListener listener = onItemClickListener;
                if (listener != null) {
                    listener.onItemClick(parent, holder.itemView, holder.getAdapterPosition());
                }

            }
        });
        return holder;
    }

    public final void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Stores the array only; no change is signalled to the RecyclerView here.
     */
    public final void setProducts(Product[] items) {
        this.products = items;
    }

    public static final class ProductViewHolder extends RecyclerView.ViewHolder {
        private ImageView devicePicture;
        private TextView deviceName;
        private TextView deviceVendor;

        public final ImageView getDevicePicture() {
            return this.devicePicture;
        }

        public final TextView getDeviceName() {
            return this.deviceName;
        }

        public final TextView getDeviceVendor() {
            return this.deviceVendor;
        }

        public final void setDevicePicture(ImageView imageView) {
            this.devicePicture = imageView;
        }

        public final void setDeviceName(TextView tv) {
            this.deviceName = tv;
        }

        public final void setDeviceVendor(TextView tv) {
            this.deviceVendor = tv;
        }

        /**
         * Finds the three child views once, so each bind reuses them.
         */
        public ProductViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.devicePicture = (ImageView) itemView.findViewById(R.id.device_picture);
            this.deviceName = (TextView) itemView.findViewById(R.id.device_name);
            this.deviceVendor = (TextView) itemView.findViewById(R.id.device_vendor);
        }
    }
}
