/*
 * Shows a bottom sheet that lists Voice items followed by one add-new row, marking the row at
 * selectedIndex as chosen. show() copies the given list into items and refreshes the adapter.
 * onSelectePositionUpdated only stores the index, so the mark moves on the next bind, such as the
 * next show(). Tapping a voice or the add row dismisses the sheet and reports to the
 * OnVoiceItemClickListener, but a voice still training only dismisses. After a scroll the toolbar
 * loses its elevation once the last row is fully visible.
 */
package com.iflytek.home.app.widget

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import androidx.core.content.ContextCompat

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.extensions.getColorFromRes
import com.iflytek.home.app.extensions.getScreenHeight
import com.iflytek.home.app.model.Voice
import com.iflytek.home.app.utils.ScreenUtils

class VoiceListDialog(context: Context) {

    private val dialog: BottomSheetDialog
    private val voiceList: MaxHeightRecyclerView
    private val adapter: VoiceListAdapter

    /**
     * The adapter reads this list directly; show() replaces its contents in place, so the
     * reference never changes.
     */
    private var items = arrayListOf<Voice>()

    /**
     * Compared with adapter position, which matches the index in items because the add row comes
     * last. It defaults to the first voice.
     */
    private var selectedIndex = 0

    private lateinit var context: Context

    /**
     * Null until set; taps then dismiss the sheet without reporting anything.
     */
    private var onVoiceItemClickListener: OnVoiceItemClickListener? = null

    companion object {
        /**
         * Compared with Voice.trainRet. Only TRAINING changes how a row looks or reacts; the other
         * two are not referenced in this class.
         */
        private const val TRAIN_FAILED = 0
        private const val TRAIN_SUCCEED = 1
        private const val TRAINING = 2
    }

    init {
        this.context = context
        val view = LayoutInflater.from(context).inflate(R.layout.layout_voice_dialog, null)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        voiceList = view.findViewById(R.id.voice_list)
        dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
        dialog.setContentView(view)
        // The sheet wraps the content view, so its parent is the view that carries the
        // BottomSheetBehavior. This lookup needs setContentView to have run first.
        val parent = view.parent as View
        val behavior = BottomSheetBehavior.from(parent)
        val screenHeight = getScreenHeight(context)
        // For a 2000 px screen, 1400 is passed to behavior.setPeekHeight and the list is capped at 1200.
        behavior.setPeekHeight((screenHeight * 0.7F).toInt())
        // 设置最大高度
        voiceList.setMaxHeight((screenHeight * 0.6F).toInt())
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialog.dismiss()
        }
        adapter = VoiceListAdapter()
        val dividerDecoration = InsetDividerDecoration(ScreenUtils.dpToPx(0.5F), context.getColorFromRes(R.color.light_grey), 2)
        voiceList.addItemDecoration(dividerDecoration)
        val linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        voiceList.layoutManager = linearLayoutManager
        voiceList.adapter = adapter
        voiceList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Elevation is 0 when the final row, the add row, is completely visible, and
                // 24F.dp2Px() otherwise. It is only recomputed on scroll, so before any scroll the
                // toolbar keeps the elevation it was inflated with.
                toolbar.elevation = if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                    0F
                } else {
                    24F.dp2Px()
                }
            }
        })
    }

    /**
     * No refresh is triggered; the index is read when rows are next bound.
     */
    fun onSelectePositionUpdated(selectedIndex: Int) {
        this.selectedIndex = selectedIndex
    }

    fun setOnVoiceItemClickListener(onVoiceItemClickListener: OnVoiceItemClickListener) {
        this.onVoiceItemClickListener = onVoiceItemClickListener
    }


    /**
     * The elements are copied into this dialog's own list, so later changes to the caller's list
     * do not reach the rows.
     */
    fun show(items: ArrayList<Voice>) {
        this.items.clear()
        this.items.addAll(items)
        adapter.notifyDataSetChanged()
        dialog.show()
    }

    inner class VoiceListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val trainingTextColor = ContextCompat.getColor(context, R.color.grey)
        private val normalTextColor = ContextCompat.getColor(context, R.color.semi_black)

        /**
         * One extra row for the add-new entry, so an empty list still shows that row.
         */
        override fun getItemCount() = items.size + 1

        /**
         * Layout ids double as view types, and only the final position gets the add layout.
         * Example: with 3 voices, itemCount is 4 and position 3 is the add row.
         */
        override fun getItemViewType(position: Int): Int =
                if (position + 1 == itemCount) R.layout.item_add_new_device else R.layout.item_voice

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (getItemViewType(position)) {
                R.layout.item_voice -> {
                    (holder as VoiceHolder).apply {
                        val voice = items[position]
                        // Names longer than five characters keep their first five followed by
                        // "...". A seven-character name shows five characters plus the ellipsis,
                        // while a five-character name shows whole.
                        val realVoiceName =
                                if (voice.voiceName.length > 5) {
                                    "${voice.voiceName.subSequence(0, 5)}..."
                                } else {
                                    voice.voiceName
                                }
                        tvVoice.text = realVoiceName
                        // The selected icon takes priority over the training icon. Unselected rows
                        // show the training icon only while trainRet is TRAINING, and no icon
                        // otherwise.
                        if (position == selectedIndex) {
                            ivTrainState.setImageResource(R.drawable.ic_done_selected)
                        } else {
                            when (voice.trainRet) {
                                TRAINING -> {
                                    ivTrainState.setImageResource(R.drawable.ic_training)
                                }
                                else -> {
                                    ivTrainState.setImageDrawable(null)
                                }
                            }
                        }
                        // Training rows are grey even when selected.
                        if (voice.trainRet == TRAINING) {
                            tvVoice.setTextColor(trainingTextColor)
                        } else {
                            tvVoice.setTextColor(normalTextColor)
                        }


                        // position is captured when the row binds. A training voice still
                        // dismisses the sheet but is not reported.
                        holder.itemView.setOnClickListener {
                            dialog.dismiss()
                            if (voice.trainRet != TRAINING) {
                                onVoiceItemClickListener?.onVoiceItemClick(position)
                            }
                        }
                    }
                }
                R.layout.item_add_new_device -> {
                    (holder as AddHolder).apply {
                        tvBtnText.text = context.getString(R.string.add_new_voice)
                        content.setOnClickListener {
                            dialog.dismiss()
                            onVoiceItemClickListener?.onAddNewVoice()
                        }
                    }

                }
            }
        }

        /**
         * Any other view type throws; getItemViewType returns only these two.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                R.layout.item_voice -> {
                    val view =
                            LayoutInflater.from(context).inflate(R.layout.item_voice, parent, false)
                    VoiceHolder(
                            view
                    )
                }
                R.layout.item_add_new_device -> {
                    val view =
                            LayoutInflater.from(context)
                                    .inflate(R.layout.item_add_new_device, parent, false)
                    AddHolder(view)
                }
                else -> throw Resources.NotFoundException("View type must be item_dialog_device or item_add_new_device")
            }
        }

        inner class VoiceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvVoice = itemView.findViewById<TextView>(R.id.tv_voice)
            val ivTrainState = itemView.findViewById<ImageView>(R.id.iv_train_state)
        }

        inner class AddHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val content = itemView.findViewById<LinearLayout>(R.id.add_new_content)
            val line = itemView.findViewById<View>(R.id.line)
            val tvBtnText = itemView.findViewById<TextView>(R.id.tv_btn_text)
        }

    }

    /**
     * onVoiceItemClick receives the adapter position, which is also the index into the list given
     * to show(). Both callbacks fire after the sheet is dismissed.
     */
    interface OnVoiceItemClickListener {
        fun onVoiceItemClick(position: Int)
        fun onAddNewVoice()
    }
}
