/*
 * Shows one tag's collected songs in a RecyclerView and lets the user play a song, remove it from
 * the collection, or open its album. onViewCreated reads the tag id, the song list and the source
 * from the fragment arguments, and takes the device from DevicesStorage. Row taps play a song, and
 * the "more" button opens a bottom sheet with the same actions. Results from the ViewModel's play
 * and delete LiveData come back through handleResult; a delete result removes the matching row.
 * MusicState events from EventBus arrive only between onStart and onStop, and they refresh the
 * rows so the playing song can be shown.
 */
package com.iflytek.home.app.main.collection

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.github.nukc.stateview.StateView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.R
import com.iflytek.home.app.main.album.AlbumActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.CollectionSong
import com.iflytek.home.app.model.CollectionSource
import com.iflytek.home.app.model.Data
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.OnItemClickListener
import com.iflytek.home.app.widget.InsetDividerDecoration
import com.iflytek.home.sdk.model.CollectionBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CollectionListFragment : Fragment() {
	companion object {
		/**
		 * Checked in onActivityResult together with result code 11001; the list is replaced only
		 * when both values match.
		 */
		private const val REQUEST_MULTI_ACTION = 10011
		private const val TAG = "CollectionListFragment"
	}

	private lateinit var collectionListViewModel: CollectionListViewModel
	private var collectionList: RecyclerView? = null
	val adapter =
		CollectionAdapterV2()
	var onNeedRemoveCallback: ((CollectionSource) -> Unit)? = null
	private var source: CollectionSource? = null
	private var currentDevice: UserDeviceV1? = null
	private var stateView: StateView? = null
	private var tagId: Int? = null
	private var dataList: ArrayList<CollectionSong>? = null

	/**
	 * When false, the next music state update is skipped once.
	 */
	private var isAutoUpdateMusic = true

	/**
	 * Scans the whole list, so if ids repeat, the last match is removed. Example: with 5 rows and
	 * index 1 removed, itemCount becomes 4, notifyItemRemoved(1) runs, and since 1 < 3,
	 * notifyItemRangeChanged(1, 4 - 1 - 1 = 2) rebinds the rows that shifted up.
	 */
	private fun handleDeletedSong(collectionId: String?) {
		var removedIndex: Int = -1
		adapter
			.dataSet
			.forEachIndexed { index, collectionSong ->
				if (TextUtils.equals(collectionSong.id, collectionId)) {
					removedIndex = index
				}
			}
		if (removedIndex != -1) {
			adapter
				.dataSet
				.remove(
					adapter.dataSet[removedIndex],
				)
			// When the last row goes, a full refresh plus the empty state replaces the per-item
			// notifications.
			if (adapter.dataSet.isEmpty()) {
				adapter.notifyDataSetChanged()
				stateView?.showEmpty()
			} else {
				stateView?.showContent()
				adapter.notifyItemRemoved(removedIndex)
				if (removedIndex < adapter.itemCount - 1) {
					adapter.notifyItemRangeChanged(
						removedIndex,
						adapter.itemCount - removedIndex - 1,
					)
				}
			}
		}
	}

	/**
	 * Both observers are bound to viewLifecycleOwner, so this must run after the view exists;
	 * onViewCreated calls it as its last step.
	 */
	private fun handleResult() {
		collectionListViewModel
			.play
			.observe(
				viewLifecycleOwner,
				Observer { result ->
					if (result.isSuccess) {
						// A successful play result carries a MusicState as JSON. Empty or
						// malformed text gives null, and that null still overwrites
						// MusicStateStore.
						val stringData: String? =
							result
								.getOrNull()
						val musicState: MusicState? =
							if (!stringData.isNullOrEmpty()) {
								try {
									Gson().fromJson(
										stringData,
										MusicState::class.java,
									)
								} catch (e: JsonSyntaxException) {
									e.printStackTrace()
									null
								}
							} else {
								null
							}
						MusicStateStore.musicState = musicState
						// A full refresh lets every row re-check the newly stored state.
						adapter.notifyDataSetChanged()
						requireActivity().toast(
							getString(
								R.string.playing_music,
								MusicStateStore.musicState?.music?.name,
							),
						)
					} else if (result.isFailure) {
						// A failure with no message falls back to a generic "cannot visit server"
						// toast; any other text goes to ErrorResponse.
						val message: String? = result.exceptionOrNull()?.message
						if (message.isNullOrEmpty()) {
							Toast
								.makeText(
									requireActivity(),
									R.string.cannot_visit_server,
									Toast.LENGTH_SHORT,
								).show()
						} else {
							ErrorResponse.showMessage(
								requireActivity(),
								message,
							)
						}
					}
				},
			)
		collectionListViewModel
			.delete
			.observe(
				viewLifecycleOwner,
				Observer { result ->
					if (result.isSuccess) {
						// On a delete result, the message field holds JSON for a Message, and
						// extra is read as the id to match against row ids in handleDeletedSong.
						val stringData: String? =
							result
								.getOrNull()
								?.message
						val message: Message? =
							if (!stringData.isNullOrEmpty()) {
								try {
									Gson().fromJson(
										stringData,
										Message::class.java,
									)
								} catch (e: JsonSyntaxException) {
									e.printStackTrace()
									null
								}
							} else {
								null
							}
						message?.message?.let { requireActivity().toast(it) }
						handleDeletedSong(
							result.getOrNull()?.extra as String?,
						)
					} else if (result.isFailure) {
						val message: String? = result.exceptionOrNull()?.message
						if (message.isNullOrEmpty()) {
							Toast
								.makeText(
									requireActivity(),
									R.string.cannot_visit_server,
									Toast.LENGTH_SHORT,
								).show()
						} else {
							ErrorResponse.showMessage(
								requireActivity(),
								message,
							)
						}
					}
				},
			)
	}

	fun playSong(song: CollectionSong) {
		// Does nothing unless a tag id and a non-empty device id are both known; no feedback is
		// given.
		if (tagId != null && !currentDevice?.deviceId.isNullOrEmpty()) {
			collectionListViewModel.playSong(tagId!!, currentDevice?.deviceId!!, song.id)
		}
	}

	fun startAlbumActivity(song: CollectionSong) {
		// Needs the fragment attached, an album id and a tag id; the collection item is copied
		// into a Song for AlbumActivity.
		if (isAdded && !song.albumId.isNullOrEmpty() && tagId != null) {
			val playingSong: Song =
				Song(
					song.id,
					tagId,
					song.name,
					song.artist,
					sourceType = song.sourceType,
					available = song.available,
					business = song.business,
					albumId = song.albumId,
					errorReason = song.errorReason,
				)
			AlbumActivity.start(
				requireActivity(),
				playingSong,
				requestCode = 10001,
			)
		}
	}

	fun unlikeSong(song: CollectionSong) {
		// Builds a "single" body whose list holds just this song's id; the id is also passed on
		// its own to deleteSong.
		val collectionBody: CollectionBody =
			CollectionBody("single", null, song.sourceType, null, tagId, null, listOf(song.id))
		collectionListViewModel.deleteSong(
			song.id,
			collectionBody,
		)
	}

	@Suppress("UNCHECKED_CAST")
	override fun onActivityResult(
		requestCode: Int,
		resultCode: Int,
		data: Intent?,
	) {
		// A null intent or an empty song list leaves the current rows unchanged.
		if (requestCode == REQUEST_MULTI_ACTION &&
			resultCode == 11001
		) {
			if (data == null) {
				return
			}
			// The cast is unchecked, so a "data" extra of another type fails here at runtime.
			val songs: ArrayList<CollectionSong> =
				data.getSerializableExtra("data") as ArrayList<CollectionSong>
			if (songs.isNotEmpty()) {
				adapter.dataSet.clear()
				adapter.dataSet.addAll(songs)
				adapter.notifyDataSetChanged()
				collectionList?.scrollToPosition(0)
			}
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		adapter.notifyDataSetChanged()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View {
		// Set here, before onViewCreated, so the lateinit field is ready when handleResult and the
		// click handlers use it.
		collectionListViewModel =
			ViewModelProviders
				.of(this)
				.get(CollectionListViewModel::class.java)
		return inflater.inflate(
			R.layout.fragment_collection_list,
			container,
			false,
		)
	}

	fun onDataSetChanged(items: ArrayList<CollectionSong>) {
		// The state view is switched by emptiness before the new list is installed, and a full
		// refresh follows.
		if (items.isEmpty()) {
			stateView?.showEmpty()
		} else {
			stateView?.showContent()
		}
		adapter.dataSet = items
		adapter.notifyDataSetChanged()
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	fun onMusicStateUpdated(musicState: MusicState?) {
		// Skips one update and re-arms the flag, so only the next event is swallowed.
		if (!isAutoUpdateMusic) {
			isAutoUpdateMusic = true
			return
		}
		adapter.notifyDataSetChanged()
	}

	override fun onResume() {
		super.onResume()
		// Events sent while the fragment was stopped are missed because it unregisters in onStop,
		// so the stored state is applied again on resume.
		val musicState: MusicState? = MusicStateStore.musicState
		onMusicStateUpdated(musicState)
	}

	override fun onStart() {
		super.onStart()
		// Registration in onStart is paired with unregistering in onStop.
		EventBus
			.getDefault()
			.register(this)
	}

	override fun onStop() {
		super.onStop()
		EventBus
			.getDefault()
			.unregister(this)
	}

	override fun onViewCreated(
		view: View,
		savedInstanceState: Bundle?,
	) {
		// If arguments exist but have no "tagId" key, getInt returns 0, not null, so the tagId
		// null checks in playSong and startAlbumActivity pass with 0.
		source = arguments?.getParcelable("source")
		currentDevice = DevicesStorage.get(requireActivity()).currentSelectedDevice
		dataList = arguments?.getParcelableArrayList<CollectionSong>("collections")
		tagId = arguments?.getInt("tagId")
		collectionList = view.findViewById<RecyclerView>(R.id.collection_list)
		stateView = view.findViewById<StateView>(R.id.com_root_view)
		// The divider is inset from the start by collection_list_divider_margin.
		InsetDividerDecoration(
			resources.getDimensionPixelSize(
				R.dimen.divider_height,
			),
			ContextCompat.getColor(
				requireActivity(),
				R.color.light_periwinkle,
			),
			1,
		).run {
			startPadding =
				resources.getDimensionPixelSize(
					R.dimen.collection_list_divider_margin,
				)
			collectionList?.addItemDecoration(this)
		}
		adapter.setOnItemClickListener(
			object : OnItemClickListener {
				override fun onItemClick(
					parent: ViewGroup,
					itemView: View,
					position: Int,
				) {
					// The position indexes the adapter's current list, so it must match what is
					// shown. A row no longer bound reports -1 and is ignored.
					val song: CollectionSong = adapter.dataSet.getOrNull(position) ?: return
					playSong(song)
				}
			},
		)
		adapter.setOnItemMoreClickListener(
			object :
				OnItemClickListener {
				@SuppressLint("SetTextI18n")
				override fun onItemClick(
					parent: ViewGroup,
					moreView: View,
					position: Int,
				) {
					val contentView =
						LayoutInflater
							.from(requireActivity())
							.inflate(R.layout.bottom_delete_dialog, null)
					// The sheet is built on each tap, but nothing is shown if the position no
					// longer maps to a song.
					val bottomSheetDialog =
						BottomSheetDialog(
							requireActivity(),
							R.style.BottomSheetDialog,
						)
					val song: CollectionSong = adapter.dataSet.getOrNull(position) ?: return
					bottomSheetDialog.setContentView(contentView)
					val titleTextView = contentView.findViewById<TextView>(R.id.tv_title)
					titleTextView.text = "${song.name} - ${song.artist}"
					contentView.findViewById<View>(R.id.unlike_song).setOnClickListener {
						bottomSheetDialog.dismiss()
						unlikeSong(song)
					}
					contentView.findViewById<View>(R.id.cancel).setOnClickListener {
						bottomSheetDialog.dismiss()
					}
					val albumContentView = contentView.findViewById<View>(R.id.album_content)
					// The album entry is shown only when startAlbumActivity's albumId condition
					// can hold.
					if (!song.albumId.isNullOrEmpty()) {
						albumContentView.visibility = View.VISIBLE
					} else {
						albumContentView.visibility = View.GONE
					}
					albumContentView.setOnClickListener {
						bottomSheetDialog.dismiss()
						startAlbumActivity(song)
					}
					contentView.findViewById<View>(R.id.play_song).setOnClickListener {
						bottomSheetDialog.dismiss()
						playSong(song)
					}
					bottomSheetDialog.show()
				}
			},
		)
		// Marked as loaded before the adapter is attached, because the whole list comes from the
		// arguments.
		adapter.isLoadFinished = true
		collectionList?.adapter = adapter
		collectionList?.itemAnimator = DefaultItemAnimator()
		// An empty list still shows the empty state and is still installed. If there is no list,
		// the adapter keeps its current data.
		dataList?.run {
			if (this.isEmpty()) {
				stateView?.showEmpty()
			}
			adapter.dataSet = this
		}
		adapter.notifyDataSetChanged()
		handleResult()
	}
}
