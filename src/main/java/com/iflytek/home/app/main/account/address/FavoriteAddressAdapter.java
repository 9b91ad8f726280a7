/*
 * Shows a list of Address objects as rows of alias and addr text, each row with a more button. It
 * keeps the list it was given, so changes its owner makes appear after a notify call. Taps go to a
 * single OnItemClickListener: the row body calls onItemClick, and the more button calls
 * onShowMore, each with the bound Address.
 */
package com.iflytek.home.app.main.account.address;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.iflytek.home.app.R;
import com.iflytek.home.app.model.Address;

import java.util.List;

public class FavoriteAddressAdapter extends RecyclerView.Adapter<FavoriteAddressAdapter.Holder> {

    /**
     * The caller's list itself; the item count and binding read it directly.
     */
    private List<Address> poiItems;
    private Context context;
    private OnItemClickListener onItemClickListener;

    public FavoriteAddressAdapter(Context context, List<Address> poiItems) {
        this.context = context;
        this.poiItems = poiItems;
    }

    @Override
    public int getItemCount() {
        return poiItems.size();
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final Address address = poiItems.get(position);
        holder.addressTitle.setText(address.alias);
        holder.addressDesc.setText(address.addr);

        // Listeners are set again on each bind because holders are recycled, and each one captures
        // the address at this position. While no listener is set, taps are ignored.
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onShowMore(view, address);
                }
            }
        });

        holder.itemContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(view, address);
                }
            }
        });
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's stored context rather than the parent's.
        View view = LayoutInflater.from(context).inflate(R.layout.item_fav_address, parent, false);
        return new Holder(view);
    }

    class Holder extends RecyclerView.ViewHolder {

        RelativeLayout itemContent;
        TextView addressTitle;
        TextView addressDesc;
        ImageView more;

        public Holder(View itemView) {
            super(itemView);

            itemContent = itemView.findViewById(R.id.item_address_content);
            addressTitle = itemView.findViewById(R.id.address_title);
            addressDesc = itemView.findViewById(R.id.address_desc);
            more = itemView.findViewById(R.id.more);
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * onShowMore also receives the tapped more button, which the caller can use as the popup
     * anchor.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, Address poiItem);

        void onShowMore(View view, Address poiItem);
    }
}
