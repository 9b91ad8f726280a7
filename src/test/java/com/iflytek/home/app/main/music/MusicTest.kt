/*
 * Tests the music tab and the screens it opens against a local cloud that serves the catalogue,
 * search, voices and each speaker's play state. Each test signs in a user with one QR-client
 * speaker, pauses the choreographer and opens the music tab. From then on time moves only through
 * frames(), until() or step(), which advance the main looper's clock in small slices while
 * polling. Helpers find visible fragments anywhere in the nested child managers and scroll a list
 * until the row at a position has a view. The tests cover browsing and refreshing the groups, song
 * lists with a failed page, playing and collecting, the remote player, personal voices and search
 * paging.
 */
package com.iflytek.home.app.main.music

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.await
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.main.album.AlbumActivity
import com.iflytek.home.app.main.music.category.CategoryDetailFragment
import com.iflytek.home.app.main.music.category.ItemFragment
import com.iflytek.home.app.main.search.MusicSearchActivity
import com.iflytek.home.app.widget.InterceptRefreshLayout
import com.warkiz.widget.IndicatorSeekBar
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MusicTest : CloudTest() {
    /**
     * Each frame moves the main looper's clock by 17 ms and runs the tasks that fall due; the
     * default is 5 frames, or 85 ms.
     */
    private fun frames(n: Int = 5) = repeat(n) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17)) }

    /**
     * One frame runs before each check, so animations and answers posted to the looper advance
     * while await polls the condition.
     */
    private fun <T> until(what: String, condition: () -> T?): T = await(what) { frames(1); condition() }

    /**
     * Flattens the fragment tree depth first: each fragment, followed by all of its children,
     * recursively.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    /**
     * Only visible fragments count, so a hidden screen of the same type further back is skipped.
     */
    private inline fun <reified F : Fragment> find(fm: FragmentManager): F? = all(fm).filterIsInstance<F>().firstOrNull { it.isVisible }

    private fun row(list: RecyclerView, position: Int): View {
        // The list scrolls first because a row off screen has no view holder; frames then run
        // until the row is bound.
        list.scrollToPosition(position)
        return until("row $position") { list.findViewHolderForAdapterPosition(position)?.itemView }
    }

    /**
     * Runs the main looper task by task, the clock moving 5 ms at each, until the condition holds:
     * the pull-to-refresh header scrolls by posting itself without delay, so idling never ends.
     */
    private fun step(what: String, condition: () -> Boolean) {
        // 3000 tries at 5 ms of clock each allow 15 s of simulated time before the test fails.
        repeat(3000) {
            if (condition()) return
            ShadowSystemClock.advanceBy(Duration.ofMillis(5))
            // One task at a time, so the header that keeps posting itself cannot stall the loop.
            shadowOf(Looper.getMainLooper()).runOneTask()
            // A real millisecond between tasks lets work on other threads progress while the
            // looper's clock is simulated.
            Thread.sleep(1)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Lets answers still in flight reach the screens (here, not in the next test). */
    @After
    fun quiet() = repeat(15) { frames(1); Thread.sleep(20) }

    /** A new user with one speaker (changed by setUp), signed in, on the music tab with its groups. */
    private fun openMusic(phone: String, deviceId: String, setUp: (JSONObject) -> Unit = {}): Pair<MainActivity, MusicFragment> {
        // The speaker's JSON from bindSpeaker is passed to setUp before sign-in, so changes such
        // as music being off are what the app loads.
        cloud.addUser(phone, "123456")
        setUp(cloud.bindSpeaker(phone, deviceId, "client-qr"))
        val main = AppDriver.signIn(cloud, phone)
        // The playing icon animates without end once a speaker plays: from here frames run only
        // when the clock is moved (frames()), so idling stops.
        ShadowChoreographer.setPaused(true)
        main.findViewById<View>(R.id.music_content).performClick()
        val music = until("music tab") { find<MusicFragment>(main.supportFragmentManager) }
        // Three tabs show that the three groups have arrived.
        until("groups") { music.view!!.findViewById<TabLayout>(R.id.tabs).tabCount == 3 }
        return main to music
    }

    private fun songs(main: FragmentActivity, music: MusicFragment): Pair<SongsFragment, RecyclerView> {
        // Opens the first album of the first group's row; its songs arrive in pages of 20.
        val albums = row(music.requireView().findViewById(R.id.category_list), 0).findViewById<RecyclerView>(R.id.album_list)
        row(albums, 0).performClick()
        val songs = until("songs") { find<SongsFragment>(main.supportFragmentManager) }
        val list = songs.requireView().findViewById<RecyclerView>(R.id.song_list)
        // The songs screen is returned only once the whole first page of 20 is in the adapter.
        until("first page") { list.adapter!!.itemCount >= 20 }
        return songs to list
    }

    /** A phone's height: a group's row fits on the screen below the banner. */
    @Config(qualifiers = "h800dp")
    @Test
    fun browseShowsGroupsBannersAndOpensMoreBannerAndNotice() {
        // The speaker's music service is off with a redirect URL, so the tip text and the access
        // row can be checked.
        val (main, music) = openMusic("13900000001", "speaker-1") {
            it.put("music", JSONObject().put("enable", false).put("text", "Music is off").put("redirect_url", "${cloud.url}/h5/music-service"))
        }
        val view = music.requireView()
        assertEquals(3, view.findViewById<RecyclerView>(R.id.category_list).adapter!!.itemCount)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.viewpager).visibility)
        assertEquals("Music is off", view.findViewById<TextView>(R.id.tv_tips).text.toString())
        until("banner") { view.findViewById<View>(R.id.viewpager).findViewById<View>(R.id.iv_banner) }.performClick()
        // The banner opens a web page whose URL starts with the cloud's banner path.
        assertTrue(AppDriver.nextStarted()!!.getStringExtra("url")!!.startsWith("${cloud.url}/h5/banner-"))
        view.findViewById<View>(R.id.music_access_content).performClick()
        // The access row opens exactly the redirect URL given in the speaker's music settings.
        assertEquals("${cloud.url}/h5/music-service", AppDriver.nextStarted()!!.getStringExtra("url"))
        // Pulled down, the screen asks for the groups again (once the first load's header has
        // had its 500 ms).
        frames(40)
        // Groups requests are counted before the pull, so the refresh is proven by at least one
        // more.
        val asked = cloud.requests.count { it.requestUrl!!.encodedPath == "/web/music/groups" }
        val refresh = view.findViewById<View>(R.id.refresh_layout)
        // The pull goes from y 100 to 500 in 20 ms steps, a down followed by five moves, dragging
        // the header 400 px.
        listOf(100f, 140f, 200f, 300f, 400f, 500f).forEachIndexed { i, y ->
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, i * 20L, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, 100f, y, 0))
            frames(1)
        }
        // The release at y 500 starts the refresh. step() then runs until the request count grows,
        // the layout stops refreshing and the scrollable content is back at top 0.
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, 100f, 500f, 0))
        val scrollable = view.findViewById<View>(R.id.scrollable_layout)
        step("groups asked again and the header back") {
            cloud.requests.count { it.requestUrl!!.encodedPath == "/web/music/groups" } > asked &&
                !(refresh as InterceptRefreshLayout).isRefreshing && scrollable.top == 0
        }
        // Dragged by the user to the last group (the banner scrolls away first), its tab is selected.
        val categories = view.findViewById<RecyclerView>(R.id.category_list)
        (0..50).forEach { i ->
            scrollable.dispatchTouchEvent(MotionEvent.obtain(0, i * 16L, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, 100f, 800f - 30 * i, 0))
            // A frame after each move lets the layout react before the next sample.
            frames(1)
        }
        // 51 samples 30 px apart run from y 800 down to -700, a 1500 px drag that lifts at -700.
        scrollable.dispatchTouchEvent(MotionEvent.obtain(0, 50 * 16L, MotionEvent.ACTION_UP, 100f, -700f, 0))
        val tabStrip = view.findViewById<TabLayout>(R.id.tabs).getChildAt(0) as ViewGroup
        // The tab strip is the TabLayout's first child, and its third child being selected means
        // the last group is in view.
        until("last group's tab") { tabStrip.getChildAt(2).isSelected }
        row(categories, 0).findViewById<View>(R.id.more).performClick()
        val detail = until("category detail") { find<CategoryDetailFragment>(main.supportFragmentManager) }
        // The group's detail page has two tabs, and the first tab's list shows three rows.
        until("category tabs") { detail.view?.findViewById<TabLayout>(R.id.tab_layout)?.tabCount == 2 }
        val picks = until("the first tab's lists") {
            find<ItemFragment>(main.supportFragmentManager)?.view?.findViewById<RecyclerView>(R.id.group_list)?.takeIf { it.adapter?.itemCount == 3 }
        }
        // Opening the second list must reach a visible songs screen.
        row(picks, 1).performClick()
        until("the list's songs") { find<SongsFragment>(main.supportFragmentManager) }
    }

    @Test
    fun songsPlayOneAndAllCollectAndOpenTheAlbum() {
        val (main, music) = openMusic("13900000002", "speaker-2")
        val (songs, list) = songs(main, music)
        // The second page fails once (nothing is added); scrolled down again, it is asked again.
        val secondPage = "/web/music/lists/list-1-1/songs?page=2&limit=20"
        // Listing the path as an outage makes the server fail that request. The set empties once
        // the request has been served, which the test waits for.
        cloud.outages.add(secondPage)
        // Scrolling to row 15 and then past the end asks for page 2.
        list.scrollToPosition(15)
        frames()
        list.scrollBy(0, 5000)
        until("second page failed") { cloud.outages.isEmpty() }
        // Lets answers still in flight arrive before rows are counted.
        quiet()
        assertEquals(21, list.adapter!!.itemCount) // 20 songs and the loading row
        // Scrolling up and then down again asks for page 2 a second time.
        list.scrollBy(0, -5000)
        frames()
        list.scrollBy(0, 5000)
        until("second page") { list.adapter!!.itemCount >= 40 }
        // Exactly two requests for page 2 were made: the failed one and the retry.
        assertEquals(2, cloud.requests.count { it.path == secondPage })
        // The song at index 1 of list-1-1 is the one shown in row 1.
        val second = cloud.music.lists["list-1-1"]!!.getJSONArray("songs").getString(1)
        row(list, 1).findViewById<View>(R.id.song_content).performClick()
        until("speaker plays the song") { cloud.music.state("speaker-2")?.song == second }
        songs.requireView().findViewById<View>(R.id.play_collection).performClick()
        // Playing the whole list starts at position 0.
        until("speaker plays the list") { cloud.music.state("speaker-2")?.position == 0 }
        row(list, 1).findViewById<View>(R.id.iv_more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fav_content).performClick()
        // The same menu item toggles: the first click likes the song and the second unlikes it.
        until("collected") { cloud.music.liked("13900000002", second) }
        quiet()
        row(list, 1).findViewById<View>(R.id.iv_more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.fav_content).performClick()
        until("uncollected") { !cloud.music.liked("13900000002", second) }
        row(list, 2).findViewById<View>(R.id.iv_more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.play_song).performClick()
        // The dialog's play item plays row 2, which the speaker reports as position 2.
        until("speaker plays the dialog's song") { cloud.music.state("speaker-2")?.position == 2 }
        row(list, 1).findViewById<View>(R.id.iv_more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.album_content).performClick()
        val album = AppDriver.open(AlbumActivity::class.java)
        val albumSongs = album.findViewById<RecyclerView>(R.id.song_list)
        // The album screen also loads a first page of at least 20 songs.
        until("album page") { albumSongs.adapter!!.itemCount >= 20 }
        album.findViewById<View>(R.id.play_collection).performClick()
        // Playing the album sets the speaker's source to the album id of the song the album was
        // opened from.
        until("speaker plays the album") { cloud.music.state("speaker-2")?.source == cloud.music.songs[second]!!.getString("album_id") }
        quiet()
        row(albumSongs, 4).findViewById<View>(R.id.song_content).performClick()
        // Row 4 is position 4, the album's fifth song.
        until("speaker plays the album's fifth song") { cloud.music.state("speaker-2")?.position == 4 }
        album.findViewById<View>(R.id.fav_content).performClick()
        until("album liked") { cloud.music.liked("13900000002", cloud.music.songs[second]!!.getString("album_id")) }
    }

    @Test
    fun playingWhereMusicIsOffShowsTheMusicDialog() {
        val (main, music) = openMusic("13900000003", "speaker-3") { it.put("music", JSONObject().put("enable", false).put("text", "Music is off")) }
        val (songs, list) = songs(main, music)
        row(list, 0).findViewById<View>(R.id.song_content).performClick()
        until("music dialog") { songs.childFragmentManager.findFragmentByTag("Music") }
        assertEquals(null, cloud.music.state("speaker-3")?.song)
    }

    @Test
    fun playerRemoteSkipsStopsChangesVolumeLikesAndPicksFromThePlayList() {
        val (main, music) = openMusic("13900000004", "speaker-4")
        cloud.music.addVoice("13900000004", "My voice")
        val (songs, list) = songs(main, music)
        row(list, 0).findViewById<View>(R.id.song_content).performClick()
        until("playing") { cloud.music.state("speaker-4")?.playing }
        songs.requireView().findViewById<View>(R.id.iv_playing).performClick()
        val player = AppDriver.open(MusicDetailActivity::class.java)
        val artist = player.findViewById<TextView>(R.id.music_subtitle_expanded)
        // The song the speaker is playing; the player must show its artist before any control is
        // used.
        val first = cloud.music.state("speaker-4")!!.song!!
        until("song shown") { artist.text.toString() == cloud.music.songs[first]!!.getString("artist") }
        player.findViewById<View>(R.id.iv_next).performClick()
        // Next and previous move the position by one, from 0 to 1 and back to 0.
        until("next") { cloud.music.state("speaker-4")!!.position == 1 }
        player.findViewById<View>(R.id.iv_prev).performClick()
        until("previous") { cloud.music.state("speaker-4")!!.position == 0 }
        player.findViewById<View>(R.id.iv_play_pause).performClick()
        // the next click resumes only once the app knows the speaker stopped
        until("stopped") { cloud.music.state("speaker-4")!!.playing == false && MusicStateStore.musicState?.playState?.playing == false }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) // one click in 500 ms counts
        player.findViewById<View>(R.id.iv_play_pause).performClick()
        until("resumed") { cloud.music.state("speaker-4")!!.playing }
        quiet()
        val seekBar = player.findViewById<IndicatorSeekBar>(R.id.music_volume_seek_bar)
        // The volume is expected to be sent once the touch is released, hence the UP event after
        // setProgress.
        seekBar.setProgress(30f)
        seekBar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0f, 0f, 0))
        until("volume 30") { cloud.music.state("speaker-4")!!.volume == 30 }
        quiet()
        // One volume-up key press from 30 is expected to raise the volume by 10, to 40.
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        player.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        until("volume key") { cloud.music.state("speaker-4")!!.volume == 40 }
        player.findViewById<View>(R.id.music_like).performClick()
        // Like marks the song that was first played, which the player still knows by its state.
        until("liked") { cloud.music.liked("13900000004", first) }
        player.findViewById<View>(R.id.iv_album_list).performClick()
        val dialogList = until("play list") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.album_list) }
        // Row 3 of the play-list dialog plays position 3.
        row(dialogList, 3).findViewById<View>(R.id.item_content).performClick()
        until("picked from the play list") { cloud.music.state("speaker-4")!!.position == 3 }

        // A title that is part of the one shown shows too: "Song 1" after "Song 10".
        for ((position, name) in listOf(27 to "Bold Beat Song 10", 18 to "Bold Beat Song 1")) {
            // Position 27 is Bold Beat Song 10 and position 18 is Bold Beat Song 1. They are
            // picked in that order so that the shorter title follows the longer one that contains
            // it.
            player.findViewById<View>(R.id.iv_album_list).performClick()
            row(until("play list") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.album_list) }, position)
                .findViewById<View>(R.id.item_content).performClick()
            // The marquee draws the title followed by two spaces and more text, so only the part
            // before the two spaces is compared.
            until("$name shown") { title(player).substringBefore("  ") == name }
        }
    }

    /** The title the player draws: its marquee draws the text itself. */
    private fun title(player: MusicDetailActivity): String {
        val drawn = StringBuilder()
        // Drawing onto a canvas that appends every drawText range gives the text the view renders,
        // in drawing order.
        player.findViewById<View>(R.id.music_title_expanded).draw(object : Canvas() {
            override fun drawText(text: String, start: Int, end: Int, x: Float, y: Float, paint: Paint) {
                drawn.append(text, start, end)
            }
        })
        return drawn.toString()
    }

    @Test
    fun personalVoicesAreChosenAndCleared() {
        val (main, music) = openMusic("13900000005", "speaker-5")
        cloud.music.addVoice("13900000005", "My voice")
        val (songs, list) = songs(main, music)
        // Takes the first of the 20 rows whose song supports voice transform, because the voice
        // entry is awaited below.
        val song = (0 until 20).first { cloud.music.songs[cloud.music.lists["list-1-1"]!!.getJSONArray("songs").getString(it)]!!.getBoolean("support_voice_transform") }
        row(list, song).findViewById<View>(R.id.song_content).performClick()
        until("playing") { cloud.music.state("speaker-5")?.playing }
        songs.requireView().findViewById<View>(R.id.iv_playing).performClick()
        val player = AppDriver.open(MusicDetailActivity::class.java)
        val voice = player.findViewById<View>(R.id.voice_content)
        until("voice entry") { voice.visibility == View.VISIBLE && player.findViewById<View>(R.id.icon_triangle).visibility == View.VISIBLE }
        until("voices asked") { cloud.requests.any { it.path == "/web/voices" } }
        quiet()
        voice.performClick()
        val voices = until("voice list") { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id.voice_list) }
        // The vertical list (orientation 2) has a divider below each row.
        val divider = Rect().also { voices.getItemDecorationAt(0).getItemOffsets(it, row(voices, 0), voices, RecyclerView.State()) }
        // Only the bottom offset is set, 1 px, for row 0.
        assertEquals(Rect(0, 0, 0, 1), divider)
        // Row 1 is expected to be the user's added voice, with id voice-0005-1; row 0 clears the
        // voice.
        row(voices, 1).performClick()
        until("voice set") { cloud.music.state("speaker-5")!!.voice == "voice-0005-1" }
        row(voices, 0).performClick()
        until("voice cleared") { cloud.music.state("speaker-5")!!.voice == null }
        // Once the voice is cleared, the player must show 不使用音库.
        until("shown cleared") { player.findViewById<TextView>(R.id.tv_voice).text.toString() == "不使用音库" }
    }

    @Test
    fun searchPlaysAResultAndAnEmptySearchSaysSo() {
        val (_, music) = openMusic("13900000006", "speaker-6")
        music.requireView().findViewById<View>(R.id.iv_search_music).performClick()
        val search = AppDriver.open(MusicSearchActivity::class.java)
        val edit = search.findViewById<EditText>(R.id.search_edit)
        edit.setText("nothing like this")
        // The search runs on the Enter key.
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        // The no-results toast uses a custom view, so its message TextView is read.
        until("no results") { ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text == "没有搜索结果" }
        edit.setText("Dune")
        edit.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val results = search.findViewById<RecyclerView>(R.id.search_list)
        until("results") { results.adapter!!.itemCount >= 20 }
        // More results are asked for the searched text, not for what the field holds since.
        edit.setText("Aria")
        results.scrollToPosition(15)
        frames()
        results.scrollBy(0, 5000)
        until("second page of results") { results.adapter!!.itemCount >= 25 }
        val asked = cloud.requests.last { it.path!!.startsWith("/web/music/search") }.requestUrl!!
        // The page-2 request must carry keyword Dune and page 2.
        assertEquals("Dune" to "2", asked.queryParameter("keyword") to asked.queryParameter("page"))
        val name = row(results, 2).findViewById<TextView>(R.id.music_name).text.toString()
        row(results, 2).performClick()
        until("speaker plays the result") { cloud.music.state("speaker-6")?.song?.let { cloud.music.songs[it]!!.getString("name") } == name }
        // Playing a search result sends that single song, so the playlist has one entry.
        assertEquals(1, cloud.music.state("speaker-6")!!.playlist.size)
    }
}
