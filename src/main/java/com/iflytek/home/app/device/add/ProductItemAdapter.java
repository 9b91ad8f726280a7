/*
 * Shows a paged product list followed by one footer row, which holds either a loading spinner or a
 * finished message. items holds the loaded products: setItems replaces them, addItems appends a
 * page, and loadingFinish sets isFinished and rebinds only the footer. View type 0 is a product
 * row with a Glide-loaded icon and a name; type 1 is the LoadingHolder footer. The type is chosen
 * from the position alone. Clicking a product row passes that Product to the onItemClick callback.
 */
package com.iflytek.home.app.device.add;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.R;
import com.iflytek.home.app.main.music.LoadingHolder;
import com.iflytek.home.app.model.Product;
import com.iflytek.home.app.view.SquareImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;

public final class ProductItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Function1<Product, Unit> onItemClick;
    private final List<Product> items;
    /**
     * Read only when the footer row is bound; false keeps the spinner showing.
     */
    private boolean isFinished;

    /**
     * The footer sits at index items.size(), so only that row is rebound. For example, with 10
     * products the footer is position 10.
     */
    public final void loadingFinish(boolean finish) {
        isFinished = finish;
        notifyItemChanged(items.size());
    }

    /**
     * Appends to the current list; no change is signalled to the RecyclerView here.
     */
    public final void addItems(ArrayList<Product> items) {
        Intrinsics.checkParameterIsNotNull(items, "items");
        this.items.addAll(items);
    }

    public int getItemCount() {
        // An empty list shows nothing, not even the footer. Otherwise one extra row is added for
        // the footer, so 3 products give a count of 4.
        return items.size() == 0 ? 0 : items.size() + 1;
    }

    public int getItemViewType(int position) {
        // Only the last position is the footer. With 3 products, position 3 gives type 1 and
        // positions 0 to 2 give type 0.
        return position + 1 == getItemCount() ? 1 : 0;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkParameterIsNotNull(holder, "holder");
        if (getItemViewType(position) == 0) {
            ProductItemHolder itemHolder = (ProductItemHolder) holder;
            Product item = items.get(position);
            TextView nameTextView = itemHolder.getNameTextView();
            Intrinsics.checkExpressionValueIsNotNull(nameTextView, "holder.nameTextView");
            nameTextView.setText(item.getName());
            RequestBuilder builder = Glide
                    .with(itemHolder.getIconImageView())
                    .load(item.getImage());
            com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder fadeFactory = new com.bumptech.glide.request.transition.DrawableCrossFadeFactory.Builder();
            fadeFactory.setCrossFadeEnabled(true);
            builder.transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade(fadeFactory.build()));
            // The error and placeholder drawables are the same square image, so a failed load
            // looks the same as a pending one.
            Intrinsics.areEqual(((RequestBuilder) ((RequestBuilder) builder.error(R.drawable.ic_placeholder_square)).placeholder(R.drawable.ic_placeholder_square))
                    .into(itemHolder.getIconImageView()), "Glide.with(holder.iconIm…nto(holder.iconImageView)");
        } else if (getItemViewType(position) == 1) {
            LoadingHolder loadingHolder = (LoadingHolder) holder;
            // Holds whichever of the two footer views is hidden by the GONE call after the branch.
            View progressBar;
            // When finished, the finish text is shown and the progress bar hidden. Otherwise the
            // progress bar is shown and the finish text hidden.
            if (this.isFinished) {
                loadingHolder.getFinishText().setVisibility(View.VISIBLE);
                progressBar = loadingHolder.getProgressBar();
                Intrinsics.checkExpressionValueIsNotNull(progressBar, "holder.progressBar");
            } else {
                progressBar = loadingHolder.getProgressBar();
                Intrinsics.checkExpressionValueIsNotNull(progressBar, "holder.progressBar");
                progressBar.setVisibility(View.VISIBLE);
                progressBar = loadingHolder.getFinishText();
            }
            progressBar.setVisibility(View.GONE);
        }

    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkParameterIsNotNull(parent, "parent");
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tag_product_item, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            final ProductItemAdapter.ProductItemHolder holder = new ProductItemAdapter.ProductItemHolder(view);
            // The click reads the holder's current adapter position. It skips NO_POSITION, which
            // RecyclerView reports for a row that is no longer bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View clicked) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Product item = items.get(position);
                    onItemClick.invoke(item);
                }
            });
            return holder;
        } else {
            // Any view type other than 0 gets the load-more footer layout.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more, parent, false);
            Intrinsics.checkExpressionValueIsNotNull(view, "view");
            return new LoadingHolder(view);
        }
    }

    /**
     * Copies the given products into the adapter's own list, so the caller's list is not kept. No
     * change is signalled to the RecyclerView here.
     */
    public final void setItems(ArrayList<Product> items) {
        Intrinsics.checkParameterIsNotNull(items, "items");
        this.items.clear();
        this.items.addAll(items);
    }

    public ProductItemAdapter(Function1<? super Product, Unit> onItemClick) {
        super();
        Intrinsics.checkParameterIsNotNull(onItemClick, "onItemClick");
        this.onItemClick = ((Function1) onItemClick);
        // Starts empty, so the adapter shows no rows, footer included, until products are added.
        this.items = ((List) (new ArrayList<Product>()));
    }

    public final class ProductItemHolder extends RecyclerView.ViewHolder {
        private final SquareImageView iconImageView;
        private final TextView nameTextView;

        public final SquareImageView getIconImageView() {
            return iconImageView;
        }

        public final TextView getNameTextView() {
            return nameTextView;
        }

        public ProductItemHolder(View itemView) {
            super(itemView);
            Intrinsics.checkParameterIsNotNull(itemView, "itemView");
            this.iconImageView = (SquareImageView) itemView.findViewById(R.id.iv_device_icon);
            this.nameTextView = (TextView) itemView.findViewById(R.id.tv_device_name);
        }
    }


}
