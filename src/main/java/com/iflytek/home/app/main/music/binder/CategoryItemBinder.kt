/*
 * Renders one music category row in a multitype list: a title, a randomly picked description, a
 * nested grid of album items and an optional "more" link. Each holder creates one AlbumAdapter and
 * one spacing decoration in init and reuses them. Every bind swaps in the group's items and a
 * click listener that forwards to the binder's callbacks. Through ListItem, the holder reports
 * activation to onItemActiveListener. SpacesItemDecoration spaces the grid cells and trims the top
 * of the first row and the bottom of the last row.
 */
package com.iflytek.home.app.main.music.binder

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.iflytek.home.app.R
import com.iflytek.home.app.main.music.AlbumAdapter
import com.iflytek.home.app.model.Group
import com.iflytek.home.app.model.GroupItem
import com.iflytek.home.app.visibility_list.items.ListItem

import me.drakeet.multitype.ItemViewBinder

class CategoryItemBinder(
        private val onClickListener: (item: GroupItem) -> Unit,
        private val onMoreClickListener: (group: Group) -> Unit,
        private val onItemActiveListener: (position: Int) -> Unit,
) : ItemViewBinder<Category, CategoryItemBinder.CategoryHolder>() {
    override fun onBindViewHolder(holder: CategoryHolder, item: Category) {
        val group = item.group
        holder.title.text = group.name
        // The index falls in [0, size); for example, size 3 and random 0.7 give 2.1, which becomes
        // index 2. An empty list makes getOrNull return null, which clears the text.
        holder.desc.text =
                group.descriptions.getOrNull((group.descriptions.size * Math.random()).toInt())
        // Null items become an empty list, so a recycled holder never keeps the previous row's
        // albums.
        holder.setAlbumList(
                group.items ?: arrayListOf(), (object : AlbumAdapter.OnGroupItemClickListener {
            override fun onGroupItemClick(itemView: View, groupItem: GroupItem) {
                onClickListener.invoke(groupItem)
            }
        }))
        // hasMore is nullable, and only an explicit true shows the link.
        holder.moreView.visibility =
                if (group.hasMore == true) View.VISIBLE else View.GONE
        holder.moreView.setOnClickListener { onMoreClickListener.invoke(group) }

    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): CategoryHolder {
        val view = inflater.inflate(R.layout.item_category, parent, false)
        return CategoryHolder(view)
    }

    inner class CategoryHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ListItem {
        val title: TextView
        val desc: TextView
        val albumList: RecyclerView
        val moreView: TextView
        val adapter: AlbumAdapter

        /**
         * Only the position is forwarded, and deactivate does nothing.
         */
        override fun setActive(itemView: View, position: Int) {
            onItemActiveListener.invoke(position)
        }

        override fun deactivate(itemView: View, position: Int) {
        }

        init {
            title = itemView.findViewById(R.id.category_title)
            desc = itemView.findViewById(R.id.category_desc)
            albumList = itemView.findViewById(R.id.album_list)
            moreView = itemView.findViewById(R.id.more)
            // The adapter is created once per holder and refilled on every bind through
            // setAlbumList.
            adapter = AlbumAdapter()
            val res = itemView.resources
            val horizontalItemSpacing =
                    res.getDimensionPixelSize(R.dimen.group_item_horizontal_spacing)
            val verticalItemSpacing =
                    res.getDimensionPixelSize(R.dimen.group_item_vertical_spacing)
            // Every side defaults to half the horizontal spacing; for example, 16 px gives 8 px on
            // each side, before bottom is overridden with the full vertical spacing.
            val itemDecoration: SpacesItemDecoration =
                    CategoryItemBinder.SpacesItemDecoration(horizontalItemSpacing)
            itemDecoration.bottom = verticalItemSpacing
            albumList.addItemDecoration(itemDecoration)
        }

        fun setAlbumList(
                albumList: ArrayList<GroupItem>,
                onGroupItemClickListener: AlbumAdapter.OnGroupItemClickListener,
        ) {
            adapter.setGroupList(albumList)
            adapter.setOnGroupItemClickListener(onGroupItemClickListener)
            this.albumList.adapter = adapter
        }
    }


    class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        /*
           ****  重要  ***
           本类默认实现四面间隙设置为space/2, 若要实现单独方向的大小间隙，
           请使用 单独描额方向的公开对外的属性赋值，如：left/right/top/bottom
        */
        var left: Int = -1
        var right: Int = -1
        var bottom: Int = -1
        var top: Int = -1

        override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State,
        ) {
            // 设置 outRect 左中右下的偏移量
            var left = this.left
            if (left == -1) {
                left = space / 2
            }
            var right = this.right
            if (right == -1) {
                right = space / 2
            }
            var bottom = this.bottom
            if (bottom == -1) {
                bottom = space / 2
            }
            var top = this.top
            if (top == -1) {
                top = space / 2
            }

            // This cast requires album_list to use a GridLayoutManager.
            val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
            // 现在对应的是第几项
            val curPos = parent.getChildLayoutPosition(view)


            // With no adapter, itemCount is 0, so lastRowCount becomes spanCount and every
            // position counts as being in the last row.
            var itemCount: Int = parent.adapter?.itemCount ?: 0
            outRect.top = top
            outRect.left = left
            outRect.right = right
            outRect.bottom = bottom
            // 第一行的情况，top设为0
            if (curPos < spanCount) {
                outRect.top = 0
            }
            // 最后一行的情况，bottom设为0
            val lastRowCount = if (itemCount % spanCount == 0) spanCount else itemCount % spanCount
            // With 7 items and 3 spans, lastRowCount is 1 and only position 6 loses its bottom
            // offset; with 6 items, lastRowCount is 3 and positions 3 to 5 lose theirs.
            if (curPos >= itemCount - lastRowCount) {
                outRect.bottom = 0
            }
        }
    }

}
