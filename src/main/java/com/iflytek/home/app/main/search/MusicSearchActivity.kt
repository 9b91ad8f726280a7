/*
 * Searches music by keyword through IFlyHome.searchMusic and shows the results in a paged list.
 * Tapping a song plays it on the device given by the "device_id" extra. A new search starts when
 * Enter is pressed: page is reset to MIN_PAGE, the list is cleared and searchMusic calls search.
 * Scrolling to the end raises page and fetches searchedQuery again, and each response appends
 * songs or rolls page back. page, isLoading, hasMoreResult and musicList are shared by the
 * listeners and the network callbacks, and the listeners rely on searchAdapter and layoutManager,
 * which setupRecyclerView assigns at the end of onCreate.
 */
package com.iflytek.home.app.main.search

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.OnLoadMoreListener
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.main.music.ScrollLinearLayoutManager
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.model.SongResult
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.KeyboardUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.widget.MusicDialog
import com.iflytek.home.app.widget.ProgressDialog
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import io.reactivex.disposables.CompositeDisposable
import retrofit2.Call
import retrofit2.Response

@ParallaxBack
class MusicSearchActivity : AppCompatActivity() {
    companion object {
        /**
         * Page size sent with every search, also compared with the reported total to tell whether
         * a second page exists.
         */
        private const val LIMIT = 20
        /**
         * Pages count from 1, and page equal to MIN_PAGE marks a fresh search: the spinner shows
         * and the response replaces rather than appends.
         */
        private const val MIN_PAGE = 1
    }

    /**
     * Null or empty blocks playback with a toast, but is passed unchecked to searchMusic.
     */
    private var deviceId: String? = null

    /**
     * The same list instance is handed to SearchAdapter, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private var musicList: ArrayList<Song> = ArrayList()

    /**
     * True from searchMusic until either search callback runs; it stops load-more from stacking
     * requests and drives the touch scroll lock.
     */
    private var isLoading: Boolean = false
    /**
     * Raised before a next-page request and lowered again on any failure, so the next load-more
     * asks for the same page.
     */
    private var page = MIN_PAGE
    private var hasMoreResult = true

    private lateinit var layoutManager: ScrollLinearLayoutManager
    private lateinit var searchAdapter: SearchAdapter
    private var progressDialog: DialogFragment? = null
    private lateinit var searchList: RecyclerView
    private lateinit var tipsContent: LinearLayout
    private lateinit var edtSearch: EditText
    private lateinit var progressBar: ProgressBar

    private val disposables = CompositeDisposable()
    /**
     * Cleared by the text watcher once the typed text differs from it, while searchedQuery keeps
     * the text that paging reuses.
     */
    private var currentKeyword = ""
    private var searchedQuery = ""

    private fun dismissProgressDialog() {
        // dismissAllowingStateLoss lets this run from a network callback even after the activity
        // state has been saved.
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
    }

    /**
     * A body that parses to a Message with code "3001" opens MusicDialog with that message; an
     * empty, unparsable or other-coded body goes to ErrorResponse.showMessage as raw text.
     */
    private fun handleError(errorBody: String?) {
        var message: Message? = null
        if (!TextUtils.isEmpty(errorBody)) {
            try {
                message = Gson().fromJson(errorBody, Message::class.java) as Message
            } catch (e: JsonSyntaxException) {
                e.printStackTrace()
            }
        }
        if ("3001" == message?.code) {
            dismissProgressDialog()
            showMusicDialog(message)
        } else {
            ErrorResponse.showMessage(this, errorBody)
        }
    }

    private fun playMusic(song: Song) {
        if (deviceId.isNullOrEmpty()) {
            Toast.makeText(this, R.string.no_devices, Toast.LENGTH_SHORT).show()
        } else {
            showProgressDialog()
            // song.sourceType is asserted non-null, so a song without one throws here instead of
            // calling the server.
            IFlyHome.musicControlPlay(
                deviceId!!,
                song.id,
                song.sourceType!!,
                object : ResponseCallback {
                    override fun onFailure(call: Call<String>, t: Throwable) {
                        t.printStackTrace()
                        toast(getString(R.string.cannot_visit_server))
                        dismissProgressDialog()
                    }

                    override fun onResponse(response: Response<String>) {
                        if (response.isSuccessful) {
                            toast(getString(R.string.playing_music, song.name))
                        } else {
                            handleError(response.errorBody()?.string())
                        }
                        // The progress dialog shown before the call is dismissed on both the
                        // success and the error path.
                        dismissProgressDialog()
                    }
                })
        }
    }

    private fun search(q: String) {
        this.currentKeyword = q
        this.searchedQuery = q
        // The spinner only covers the first page; later pages rely on the adapter footer.
        if (page == MIN_PAGE) {
            progressBar.visibility = View.VISIBLE
        }
        IFlyHome.searchMusic(deviceId, q, page, LIMIT, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                progressBar.visibility = View.GONE
                isLoading = false
                layoutManager.setScrollEnabled(true)
                // Undoes the page++ from load-more so a retry requests the same page.
                page--
                toast(getString(R.string.cannot_visit_server))
            }

            override fun onResponse(response: Response<String>) {
                isLoading = false
                layoutManager.setScrollEnabled(true)
                progressBar.visibility = View.GONE
                searchList.visibility = View.VISIBLE
                tipsContent.visibility = View.GONE
                if (page == MIN_PAGE) {
                    // The first page replaces whatever is shown, even when the request then turns
                    // out unsuccessful.
                    musicList.clear()
                    searchAdapter.notifyDataSetChanged()
                }
                if (response.isSuccessful) {
                    var result: SongResult? = null
                    if (!TextUtils.isEmpty(response.body())) {
                        try {
                            result = Gson().fromJson(response.body(), SongResult::class.java) as SongResult
                        } catch (ex: JsonSyntaxException) {
                            ex.printStackTrace()
                        }
                    }
                    val songs: ArrayList<Song>? = result?.results
                    // A total of zero on a later page closes the footer, and on the first page it
                    // shows a no-results toast instead.
                    if (result != null && result.total == 0) {
                        if (page > MIN_PAGE)
                            searchAdapter.loadingFinish(true)
                        if (page == MIN_PAGE) {
                            toast("没有搜索结果")
                        }
                    }

                    // With total 45 and LIMIT 20, pages 1 and 2 return 20 songs and page 3 returns
                    // 5, with the footer still open. Page 4 returns none, which sets hasMoreResult
                    // false and, because 45 > LIMIT, closes the footer. With total 12, page 1
                    // closes the footer at once.
                    if (songs != null && songs.size > 0) {
                        hasMoreResult = true
                        // At most LIMIT matches overall means this page is the only one, so the
                        // footer is marked finished at once.
                        if (result!!.total <= LIMIT) {
                            searchAdapter.loadingFinish(true)
                        }

                        musicList.addAll(songs)
                        searchAdapter.notifyDataSetChanged()
                    } else {
                        hasMoreResult = false
                        if (result != null && result.total > LIMIT) {
                            searchAdapter.loadingFinish(true)
                        }
                    }
                } else {
                    // Shows the server's message field when the body parses; a body that does not
                    // parse, or a missing body whose fromJson result is null, ends in the catch,
                    // which toasts only non-empty raw text.
                    val errorBodyString = response.errorBody()?.string()
                    try {
                        val errorMessage = Gson().fromJson(errorBodyString, Message::class.java)
                        if (!TextUtils.isEmpty(errorMessage.message)) {
                            toast(errorMessage.message)
                        }
                    } catch (ex: Exception) {
                        if (!TextUtils.isEmpty(errorBodyString)) {
                            toast(errorBodyString!!)
                        }
                    }
                    // A 5xx status adds a server-fault toast on top of any message already shown.
                    if (response.code() >= 500) {
                        toast("服务器故障，请稍后再试")
                    }
                    page--
                }
            }
        })
    }

    private fun searchMusic(q: String) {
        // isLoading is set before the request starts, so a load-more triggered meanwhile is
        // ignored.
        isLoading = true
        search(q)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupRecyclerView() {
        layoutManager = ScrollLinearLayoutManager(this)
        // Item clicks go straight to playMusic with the tapped Song.
        searchAdapter = SearchAdapter(musicList) {
            playMusic(it)
        }

        val onLoadMoreListener = OnLoadMoreListener(object : OnLoadMoreListener.Callback {
            override fun onLoadMore() {
                // Pages are fetched with the text last searched, and only when no request is in
                // flight and more results are expected.
                if (!isLoading && edtSearch.text.isNotEmpty() && hasMoreResult) {
                    page++
                    searchMusic(searchedQuery)
                }
            }
        })

        searchList.layoutManager = layoutManager
        searchList.adapter = searchAdapter
        searchList.addOnScrollListener(onLoadMoreListener)
        // Any touch on the list hides the keyboard. While the first page is loading it also locks
        // scrolling, which each search callback unlocks again. Returning false lets the
        // RecyclerView still handle the touch.
        searchList.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                KeyboardUtils.closeKeyboard(edtSearch)
                if (isLoading && (page == MIN_PAGE)) {
                    layoutManager.setScrollEnabled(false)
                }
                return false
            }

        })

    }

    private fun showMusicDialog(message: Message?) {
        val musicDialog = MusicDialog()
        // The Message is passed to MusicDialog under the "message" key.
        musicDialog.arguments = bundleOf("message" to message)
        musicDialog.show(supportFragmentManager, "Music")
    }

    private fun showProgressDialog() {
        this.progressDialog = ProgressDialog()
        progressDialog?.show(supportFragmentManager, "Progress")

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //Set status bar style
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // The light status bar flag exists only from API 23, so older devices keep the default
        // icon colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window.statusBarColor = Color.WHITE

        setContentView(R.layout.activity_music_search)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        deviceId = intent.getStringExtra("device_id")
        searchList = findViewById(R.id.search_list)
        val clearImageButton: ImageView = findViewById(R.id.clear_btn)
        tipsContent = findViewById(R.id.tips_content)
        edtSearch = findViewById(R.id.search_edit)
        progressBar = findViewById(R.id.progressBar)
        val searchTips: TextView = findViewById(R.id.search_tips)
        val sourceType = MusicStateStore.musicState?.music?.sourceType
        // The tip text switches to the kuwo variant when the current music state's source type is
        // "kuwo".
        searchTips.setText(if (sourceType == "kuwo") R.string.kuwo_search_tips_1 else R.string.music_search_tips_1)

        // Clearing the text also fires the text watcher, which shows the tips again.
        clearImageButton.setOnClickListener {
            tipsContent.visibility = View.VISIBLE
            clearImageButton.visibility = View.GONE
            musicList.clear()
            searchAdapter.notifyDataSetChanged()
            edtSearch.setText(null)
        }
        edtSearch.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Key events other than ACTION_DOWN are consumed here, so Enter and Back act once
                // per press.
                if (event!!.action != KeyEvent.ACTION_DOWN)
                    return true
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    val searchEdit = edtSearch.text
                    if (!TextUtils.isEmpty(searchEdit)) {
                        // Stop scrolling before the list is cleared
                        searchList.stopScroll()
                        page = MIN_PAGE
                        musicList.clear()
                        searchAdapter.notifyDataSetChanged()

                        if (searchEdit.isEmpty()) {
                            clearImageButton.visibility = View.GONE
                            searchList.visibility = View.GONE
                            tipsContent.visibility = View.VISIBLE
                            KeyboardUtils.openKeyboard(edtSearch)
                        } else if (searchEdit.length > 0) {
                            clearImageButton.visibility = View.VISIBLE
                            // Reopens the adapter footer that a previous search may have marked
                            // finished.
                            searchAdapter.loadingFinish(false)
                        }
                        searchMusic(edtSearch.text.toString())
                    }
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish()
                }
                // Returning false lets the EditText also process the key.
                return false
            }

        })
        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // Results stay while the user edits a searched keyword and are cleared only when the
            // field becomes empty. After searching "abc", typing "abcd" clears currentKeyword and
            // returns, so the results remain. Deleting down to "" then falls through, clears the
            // list and shows the tips. An empty field with currentKeyword already empty also falls
            // through.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val q = edtSearch.text.toString()
                clearImageButton.visibility = if(q.isNotEmpty()) View.VISIBLE else View.GONE
                if (currentKeyword.isNotEmpty() && q != currentKeyword) {
                    currentKeyword = ""
                    if (q.isNotEmpty()) {
                        return
                    }
                } else if (q.isNotEmpty()) {
                    return
                }
                musicList.clear()
                searchAdapter.notifyDataSetChanged()
                tipsContent.visibility = View.VISIBLE
            }
        })
        KeyboardUtils.openKeyboard(edtSearch)
        // Assigns searchAdapter and layoutManager, which the listeners above reach only on later
        // user input.
        setupRecyclerView()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the composite unless it has already been disposed.
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }
}
