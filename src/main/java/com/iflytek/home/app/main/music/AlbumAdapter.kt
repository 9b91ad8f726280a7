/*
 * Binds a list of GroupItem albums to rows. The click listener is attached once per holder and
 * reads the holder's position at tap time, so it serves whatever item that holder is later bound
 * to. Covers load through Glide: they are centre-cropped, then rounded.
 */
package com.iflytek.home.app.main.music

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory
import com.iflytek.home.app.R
import com.iflytek.home.app.model.GroupItem
import com.iflytek.home.app.widget.RoundedCornersTransformation

/**
 * The albums of one category row (CategoryItemBinder): cover, name and a subtitle per GroupItem,
 * in the item_group layout. A tap reports the row view and its item to the listener set last.
 */
class AlbumAdapter : RecyclerView.Adapter<AlbumAdapter.AlbumHolder>() {

    interface OnGroupItemClickListener {
        fun onGroupItemClick(itemView: View, groupItem: GroupItem)
    }

    /**
     * Holds the caller's list by reference, not a copy, so later changes to it show on the next
     * bind.
     */
    private var groupList: ArrayList<GroupItem> = ArrayList()
    private var onGroupItemClickListener: OnGroupItemClickListener? = null

    /** A recycled category row binds another group, so the rows are refreshed here. */
    fun setGroupList(groupList: ArrayList<GroupItem>) {
        this.groupList = groupList
        notifyDataSetChanged()
    }

    /**
     * Only one listener is kept; a later call replaces it.
     */
    fun setOnGroupItemClickListener(onGroupItemClickListener: OnGroupItemClickListener) {
        this.onGroupItemClickListener = onGroupItemClickListener
    }

    override fun getItemCount(): Int = groupList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_group, parent, false)
        val holder = AlbumHolder(view)
        view.setOnClickListener {
            val position = holder.adapterPosition
            // A holder whose item was just removed reports NO_POSITION; such a tap is ignored.
            if (position != RecyclerView.NO_POSITION) {
                // Looks the item up in groupList at tap time, so a list set after binding is used.
                onGroupItemClickListener?.onGroupItemClick(view, groupList[position])
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: AlbumHolder, position: Int) {
        val item = groupList[position]
        // The corner radius is in pixels, read from a dimension resource on each bind.
        val radius = holder.itemView.resources.getDimensionPixelSize(R.dimen.corner_group_item_image)
        Glide.with(holder.imageView.context)
                .load(item.image)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(DrawableTransitionOptions.withCrossFade(
                        DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build()))
                .placeholder(R.drawable.ic_placeholder_round_6)
                .transform(MultiTransformation(CenterCrop(), RoundedCornersTransformation(radius, 0)))
                .into(holder.imageView)
        holder.titleView.text = item.name
        // As in GroupItemsAdapter: the description, else the source; hidden when both are empty.
        val subtitle = if (!item.description.isNullOrEmpty()) item.description else item.from
        // Visibility is set on every bind because holders are recycled. For example, with
        // description null and from "radio", the row shows "radio"; with both empty, the subtitle
        // is hidden.
        holder.subtitleView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.subtitleView.text = subtitle
    }

    class AlbumHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.group_item_image)
        val titleView: TextView = itemView.findViewById(R.id.group_item_title)
        val subtitleView: TextView = itemView.findViewById(R.id.group_item_subtitle)
    }
}
