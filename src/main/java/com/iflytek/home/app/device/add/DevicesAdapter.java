/*
 * Renders an array of Product objects as rows inflated from item_product, each with a name, a
 * picture and a vendor line. setProducts swaps in the array that getItemCount and onBindViewHolder
 * read, and a null array counts as zero rows. Each row's click goes to an optional
 * OnItemClickListener, together with the parent, the row view and the row's adapter position.
 * Pictures load through Glide with full disk caching, a rounded placeholder and a cross-fade.
 */
package com.iflytek.home.app.device.add;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.iflytek.home.app.R;
import com.iflytek.home.app.model.Model;
import com.iflytek.home.app.model.Product;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import kotlin.jvm.internal.Intrinsics;

public final class DevicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null; getItemCount then reports 0, so RecyclerView binds no row.
     */
    private Product[] products;
    /**
     * Optional; while it is null, row clicks are ignored.
     */
    private DevicesAdapter.OnItemClickListener onItemClickListener;

    public int getItemCount() {
        return products != null ? products.length : 0;
    }

    public final DevicesAdapter.OnItemClickListener getOnItemClickListener() {
        return this.onItemClickListener;
    }

    public final Product[] getProducts() {
        return this.products;
    }


    /**
     * Only DeviceViewHolder rows are filled; any other holder type is left untouched.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        if (holder instanceof DevicesAdapter.DeviceViewHolder) {
            // getItemCount returns 0 for a null array, so a bind normally arrives with products
            // set. If the array is null here, a NullPointerException is thrown.
            if (products == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            Product product = products[position];
            DeviceViewHolder deviceHolder = (DeviceViewHolder) holder;

            TextView deviceName = deviceHolder.getDeviceName();
            // The holder finds its views with findViewById, which can return null when the layout
            // lacks an id, so each view is checked before use.
            if (deviceName != null) {
                deviceName.setText(product.getName());
            }

            ImageView devicePicture = deviceHolder.getDevicePicture();
            if (devicePicture != null) {
                // DiskCacheStrategy.ALL keeps both the source image and the transformed image on
                // disk. The rounded placeholder stays shown until the load completes.
                RequestBuilder builder = Glide.with(devicePicture).asDrawable();
                builder.load(product.getImage());
                RequestBuilder request = (RequestBuilder) builder.diskCacheStrategy(DiskCacheStrategy.ALL);
                com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder fadeFactory = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder();
                // With cross-fade enabled, the placeholder fades out as the image fades in, so it
                // does not stay visible behind a transparent image.
                fadeFactory.setCrossFadeEnabled(true);
                request.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeFactory.build()));
                ((RequestBuilder) request.placeholder(R.drawable.ic_placeholder_white_round_12)).into(devicePicture);
            }


            Model[] mModels = product.getModels();

            // Vendor text comes from the first model's desc. With a null or empty models array the
            // field is cleared, so a recycled row does not keep its earlier text.
            boolean isEmpty = !(mModels != null && mModels.length != 0);

            if (!isEmpty) {
                TextView deviceVendor = deviceHolder.getDeviceVendor();
                if (deviceVendor != null) {
                    deviceVendor.setText(product.getModels()[0].getDesc());
                }
            } else if (deviceHolder.getDeviceVendor() != null) {
                deviceHolder.getDeviceVendor().setText("");
            }
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        Context context = parent.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
            throw null;
        } else {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(itemView, "LayoutInflater.from(pare…m_product, parent, false)");
            final DevicesAdapter.DeviceViewHolder holder = new DevicesAdapter.DeviceViewHolder(itemView);


            // The listener sits on the child with id item rather than on itemView.
            // getAdapterPosition is read at click time, so the reported position stays current
            // after rows shift.
            holder.itemView.findViewById(R.id.item).setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    DevicesAdapter.OnItemClickListener listener = DevicesAdapter.this.getOnItemClickListener();
                    if (listener != null) {
                        listener.onItemClick(parent, holder.itemView, holder.getAdapterPosition());
                    }
                }
            });
            return holder;
        }
    }

    /**
     * Replaces any earlier listener; passing null turns row clicks off.
     */
    public final void setOnItemClickListener(DevicesAdapter.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Only stores the array; no change is signalled to the RecyclerView here.
     */
    public final void setProducts(Product[] items) {
        this.products = items;
    }

    public static final class DeviceViewHolder extends RecyclerView.ViewHolder {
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

        public final void setDeviceName(TextView textView) {
            this.deviceName = textView;
        }

        public final void setDeviceVendor(TextView textView) {
            this.deviceVendor = textView;
        }

        /**
         * Looks up the three child views once per inflated row, so later binds reuse them instead
         * of searching the view tree again.
         */
        public DeviceViewHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.devicePicture = (ImageView) itemView.findViewById(R.id.device_picture);
            this.deviceName = (TextView) itemView.findViewById(R.id.device_name);
            this.deviceVendor = (TextView) itemView.findViewById(R.id.device_vendor);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(ViewGroup parent, View view, int position);
    }
}
