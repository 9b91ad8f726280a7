/*
 * Shows one tab page of a category: the group items whose categoryName matches the page's title
 * argument, in a list whose clicks open a SongsFragment for that item. onViewCreated binds the
 * list and reads the group. Fragmentation's lazy init, which runs when the page is first shown,
 * then filters the items and attaches the adapter.
 */
package com.iflytek.home.app.main.music.category

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.iflytek.home.app.R
import com.iflytek.home.app.main.music.GroupItemsAdapter
import com.iflytek.home.app.main.music.SongsFragment
import com.iflytek.home.app.model.Group
import com.iflytek.home.app.model.GroupItem
import com.iflytek.home.app.view.OnItemClickListener

import me.yokeyword.fragmentation.SupportFragment

class ItemFragment : SupportFragment() {
    private var group: Group? = null
    private lateinit var groupItemsAdapter: GroupItemsAdapter
    private lateinit var groupList: RecyclerView

    /**
     * Keeps item order. A null group gives an empty list, and TextUtils.equals treats two nulls as
     * equal, so a null title matches items with a null categoryName.
     */
    private fun findAnchorList(title: String?): ArrayList<GroupItem> {
        val arrayList: ArrayList<GroupItem> = ArrayList()
        group?.items?.forEach {
            if (TextUtils.equals(it.categoryName, title)) {
                arrayList.add(it)
            }
        }
        return arrayList
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(context).inflate(R.layout.item_category_detail, container, false)
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)
        val mAnchorList: ArrayList<GroupItem> = findAnchorList(arguments?.getString("title"))
        groupItemsAdapter = GroupItemsAdapter(mAnchorList)
        groupList.adapter = groupItemsAdapter
        groupItemsAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(parent: ViewGroup, itemView: View, position: Int) {
                // Reads the item from the adapter's own list at the clicked position, then starts
                // the songs page through the parent fragment; the cast throws if the parent is not
                // a SupportFragment.
                val item = groupItemsAdapter.groupItems[position]
                val detailFragment = SongsFragment.newInstance(item.id)
                (parentFragment as SupportFragment).start(detailFragment)
            }
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        groupList = view.findViewById(R.id.group_list)
        // Must run before onLazyInitView, which uses both group and groupList.
        group = arguments?.getParcelable("group")
    }
}
