/*
 * Backs a RecyclerView of recently played records, with one load-more footer row after the records
 * and a selection mode for picking records. onCreateViewHolder attaches click listeners once per
 * holder, and each listener looks up its record by adapter position at click time. The private
 * onItemClick either toggles a record's selection or passes the click to the caller. Selection is
 * held in three places that the methods keep in step: each record's isSelected flag, the selectIds
 * list and isSelectAll. The playing highlight is read from MusicStateStore each time a row is
 * bound or attached.
 */
package com.iflytek.home.app.main.latest

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.iflytek.home.app.R
import com.iflytek.home.app.main.music.LoadingHolder
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.LatestRecord
import com.iflytek.home.app.view.CircleCheckBox
import com.makeramen.roundedimageview.RoundedImageView

class LatestMediaAdapter(private val onItemClick: (LatestRecord, Int) -> Unit, private val onMoreClick: (LatestRecord, Int) -> Unit,

                         private val oniItemSelected: (Int)-> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    val items: MutableList<LatestRecord> = mutableListOf()
    /**
     * Ids of checked records, kept in step with each record's isSelected flag.
     */
    val selectIds: ArrayList<Int> = ArrayList()
    /**
     * Whether the list is in selection mode, not whether any single row is checked.
     */
    var isSelected = false
    /**
     * True when the number of selected ids equals the number of records; set by row clicks and by
     * selectAll.
     */
    var isSelectAll = false
        private set
    private val playingTextColor = Color.parseColor("#1784e9")
    private val normalTextColor =  Color.parseColor("#262626")
    private var showCover = false
    /**
     * No notify call is made here, so the list only redraws once the caller notifies the adapter.
     */
    fun setItems(items: List<LatestRecord>, clear: Boolean = true) {
        if (clear) {
            this.items.clear()
        }
        this.items.addAll(items)
    }

    override fun getItemCount(): Int {
        // Adds the footer only when there are records. For example, 3 records give 4 rows with the
        // footer at position 3, and an empty list shows no rows at all.
        return if (items.size > 0) items.size + 1 else 0
    }

    // The last position is the load-more footer (1010), all others are records (1011)
    override fun getItemViewType(position: Int): Int {
        return if (position + 1 == itemCount) {
             1010
        } else {
            1011
        }
    }

    /**
     * Returns null only for an empty list, so any other position must be below items.size.
     */
    fun getItem(position: Int): LatestRecord? {
        return if (items.size == 0) {
            null
        } else {
            items[position]
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)
        if (type == 1011) {
            with(holder as LatestMediaHolder) {
                val item = items[position]
                // The rank shown is 1-based.
                rankView.text = "${position + 1}"
                titleView.text = item.musicName
                artistView.text = item.musicArtist

                if (showCover) {
                    picView.visibility =View.VISIBLE
                    Glide.with(itemView.context).load(item.imageUrl).into(albumCoverImageView)
                }else{
                    picView.visibility =View.GONE
                }

                setupItemPlaying(holder, item)
                selectedView.isChecked = item.isSelected
            }

        } else if (type == 1010) {
            val loadingHolder = holder as LoadingHolder
            loadingHolder.showLoading(isLoadingFinished)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        if (holder is LatestMediaHolder) {
            // Refreshes the playing highlight each time a record row comes on screen, without a
            // full rebind.
            setupItemPlaying(holder, items[holder.adapterPosition])
        }
    }

    private fun setupItemPlaying(holder: LatestMediaHolder, item: LatestRecord) {
        val state = MusicStateStore.getMusicState()
        val isPlaying = TextUtils.equals(state?.music?.id, item.musicId)
        // In selection mode the checkbox takes the place of the rank, the more button and the
        // playing icon.
        if (isSelected) {
            holder.rankView.visibility = View.GONE
            holder.selectedView.visibility = View.VISIBLE
            holder.moreView.visibility = View.GONE
            holder.playingView.visibility = View.GONE

        } else {
            holder.rankView.visibility = View.VISIBLE
            holder.selectedView.visibility = View.GONE
            holder.moreView.visibility = View.VISIBLE

            // The row of the current track swaps its rank for the animated icon. The icon only
            // animates while the store reports playback, and stays paused otherwise.
            if (isPlaying) {
                holder.playingView.visibility = View.VISIBLE
                holder.rankView.visibility = View.GONE
                holder.titleView.setTextColor(playingTextColor)
                val isPlaying = MusicStateStore.getMusicState()?.playState?.playing?:false
                if (isPlaying) {
                    holder.playingView.playAnimation()
                } else {
                    holder.playingView.pauseAnimation()
                }

            } else {
                // Pausing here stops a recycled holder from carrying on an animation from an
                // earlier row.
                holder.playingView.visibility = View.GONE
                holder.playingView.pauseAnimation()
                holder.rankView.visibility = View.VISIBLE
                holder.titleView.setTextColor(normalTextColor)
            }
        }
    }

    /**
     * Only the footer type gets a LoadingHolder, and every other type gets a record holder.
     * Listeners read adapterPosition when clicked, so they follow the holder as it is recycled.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1010) {
            val root = LayoutInflater.from(parent.context).inflate(R.layout.item_load_more, parent, false)
            return LoadingHolder(root)
        }

        val root = LayoutInflater.from(parent.context).inflate(R.layout.item_latest_media, parent, false)
        val holder = LatestMediaHolder(root)
        holder.itemView.setOnClickListener {
            val item = items[holder.adapterPosition]
            onItemClick(item, holder)
        }
        // A tap on the checkbox takes the same toggle path as a tap on the row.
        holder.selectedView.setOnClickListener {
            val item = items[holder.adapterPosition]
            onItemClick(item, holder)
        }
        holder.moreView.setOnClickListener {
            val item = items[holder.adapterPosition]
            onMoreClick(item, holder.adapterPosition)
        }
        return holder
    }

    /**
     * In selection mode the toggle follows the checkbox's current state and updates the id list,
     * the record and the view together. It then reports the new count and recomputes isSelectAll:
     * with 5 records and 4 selected, checking the fifth reports 5 and sets isSelectAll to true.
     * Outside selection mode the click goes to the constructor callback.
     */
    private  fun onItemClick(item: LatestRecord, holder: LatestMediaHolder) {
        if (isSelected) {
            val selected = holder.selectedView.isChecked()
            if (selected) {
                selectIds.remove(item.id)
                item.isSelected = false
                holder.selectedView.setChecked(false)
            } else {
                selectIds.add(item.id)
                item.isSelected = true
                holder.selectedView.setChecked(true)

            }
            oniItemSelected.invoke(selectIds.size)
            isSelectAll = selectIds.size == items.size

        } else {
            onItemClick.invoke(item, holder.adapterPosition)
        }

    }


    inner class LatestMediaHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView = itemView.findViewById<TextView>(R.id.song_title)
        val artistView: TextView = itemView.findViewById<TextView>(R.id.song_artist)
        val rankView: TextView = itemView.findViewById<TextView>(R.id.song_rank)
        val selectedView: CircleCheckBox = itemView.findViewById<CircleCheckBox>(R.id.song_selected)
        val moreView: ImageView = itemView.findViewById<ImageView>(R.id.more)
        val playingView: LottieAnimationView = itemView.findViewById<LottieAnimationView>(R.id.iv_icon_playing)

        val albumCoverImageView: RoundedImageView = itemView.findViewById<RoundedImageView>(R.id.iv_cover)
        val picView: FrameLayout = itemView.findViewById<FrameLayout>(R.id.pic_content)

    }


    /**
     * Passed to the footer on bind to choose between its loading and finished looks.
     */
    private var isLoadingFinished = false


    fun isLoadingFinish(): Boolean {
        return isLoadingFinished
    }

    /**
     * Position items.size is the footer row, so 3 records refresh position 3. The call is skipped
     * when there are no records, because then there is no footer.
     */
    fun loadingFinish(isFinished: Boolean) {
        isLoadingFinished = isFinished
        if (items.size > 0) {
            notifyItemChanged(items.size)
        }
    }


    /**
     * Leaving selection mode clears every selection, while entering it keeps existing flags. A
     * full rebind is needed because every row swaps between rank and checkbox.
     */
    fun switchSelectedState() {
        isSelected = !isSelected
        if (!isSelected) {
            isSelectAll = false
            items.forEach {
                it.isSelected = false
            }
            selectIds.clear()
        }
        notifyDataSetChanged()
    }

    /**
     * Works as a toggle. When everything is selected it clears all selections; otherwise it marks
     * every record and adds only the ids not already in the list.
     */
    fun selectAll() {
        if (isSelectAll) {
            selectIds.clear()
            items.forEach {
                it.isSelected = false
            }
        }else{
            items.forEach {
                it.isSelected = true
                if (!selectIds.contains(it.id)) {
                    selectIds.add(it.id)
                }
            }
        }
        isSelectAll = !isSelectAll
        notifyDataSetChanged()

    }

    /**
     * Leaves isSelectAll unchanged and makes no notify call, so the caller must refresh the list.
     */
    fun clearSelectedIds() {
       selectIds.clear()
       items.forEach {
           it.isSelected = false
       }
    }


    /**
     * Matches are collected first and removed afterwards, because removing from items inside
     * forEach would change the list while it is being iterated. There is no notify call, and
     * selectIds is left as it is.
     */
    fun updateItems(deleteItems: ArrayList<Int>) {
        var removeList = ArrayList<LatestRecord>()
        items.forEach { item ->
            if (deleteItems.contains(item.id)){
                removeList.add(item)
            }
        }
        items.removeAll(removeList)
    }

    /**
     * Takes effect only when rows are next bound.
     */
    fun isShowCover(show:Boolean) {
        showCover = show
    }
}
