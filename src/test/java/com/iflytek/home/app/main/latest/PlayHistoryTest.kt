/*
 * Tests the latest-playback history screen against a local cloud that keeps each speaker's play
 * records and play state. openHistory creates a user with one speaker and records songs 1 to count
 * as played. It then signs in, stores the main activity in a field and returns the history list
 * once its fragment has a view. The tests page through the records, play and delete one, open an
 * album from a row's menu, and delete by multi-select. The last test follows liked album songs
 * into favourites and back into the history. Assertions compare the adapter's rows with the
 * records stored in the cloud.
 */
package com.iflytek.home.app.main.latest

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.await
import com.iflytek.home.app.AppDriver.texts
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.main.album.AlbumActivity
import com.iflytek.home.app.main.collection.CollectionActivityV3
import com.iflytek.home.app.main.collection.CollectionFragment
import com.iflytek.home.app.main.collection.CollectionListFragment
import com.iflytek.home.app.main.collection.MultiSelectCollectionActivity
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.utils.DevicesStorage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
// A phone's height, so that the top rows stay laid out under the play-all and multi-select bars.
@Config(qualifiers = "h800dp")
class PlayHistoryTest : CloudTest() {
    /** A new user whose speaker played songs 1..count (the last most recently), on the history screen. */
    private fun openHistory(phone: String, count: Int): RecyclerView {
        cloud.addUser(phone, "secret")
        // The device id is read from the cloud's answer and equals the phone joined to -speaker,
        // which records() relies on.
        val speaker = cloud.bindSpeaker(phone, "$phone-speaker", "client-smartconfig").getString("device_id")
        // What the speaker played, as when asked by voice.
        (1..count).forEach { cloud.favourites.record(speaker, cloud.music.songs.getValue("song-$it")) }
        // The main activity is stored in the main field because a later test returns to its
        // account tab after the history screen has finished.
        val main = AppDriver.signIn(cloud, phone).also { main = it }
        val account = AppDriver.accountTab(main)
        await("speakers") { DevicesStorage.get(main).deviceList?.any { it.deviceId == speaker } }
        account.requireView().findViewById<View>(R.id.item_my_latest_playback).performClick()
        val activity = AppDriver.open(LatestPlaybackActivity::class.java)
        return await("records") { activity.supportFragmentManager.fragments.filterIsInstance<LatestMediaFragment>().firstOrNull()?.view }
            .findViewById(R.id.recycler_view)
    }

    /**
     * Set by openHistory and null before it runs, so only code after openHistory may use it with
     * !!.
     */
    private var main: com.iflytek.home.app.main.MainActivity? = null

    /**
     * Names of the cloud's records for this user's speaker, most recent first as the assertions
     * use them. It throws if the speaker has no history.
     */
    private fun records(phone: String) = cloud.favourites.history["$phone-speaker"]!!.map { it.getString("music_name") }

    @Test
    fun historyPagesOnAndARecordIsPlayedDeletedOrOpensItsAlbumFromItsMenu() {
        val user = "13800000091"
        val list = openHistory(user, 12)
        // With 12 records the newest, Aria Song 12, is on top, and the first page holds 10 of
        // them.
        await("first page") { texts(list, R.id.song_title).firstOrNull() == "Aria Song 12" }
        assertEquals(10, (list.adapter as LatestMediaAdapter).items.size)
        // Scrolling far past the end loads the next page, giving all 12 records with Aria Song 1
        // last.
        list.scrollBy(0, 100000)
        await("second page") { (list.adapter as LatestMediaAdapter).items.takeIf { it.size == 12 } }
        assertEquals("Aria Song 1", (list.adapter as LatestMediaAdapter).items.last().musicName)

        list.scrollToPosition(0)
        // Position 1 holds Aria Song 11, the second newest.
        val row = await("top rows") { list.findViewHolderForAdapterPosition(1) }.itemView
        row.performClick()
        await("playing") { cloud.music.state("$user-speaker")?.song == "song-11" }
        assertEquals(listOf("Aria Song 11", "Aria Song 12"), records(user).take(2))
        // Replaying a song that is already in the history moves its record to the top and raises
        // its count to 2, rather than adding a second record.
        assertEquals(2, cloud.favourites.history["$user-speaker"]!![0].getInt("count"))
        // The play state pushed by the cloud puts the playing song on top.
        await("playing on top") { texts(list, R.id.song_title).firstOrNull() == "Aria Song 11" }
        // Row 0 is now Aria Song 11, so this menu deletes that record.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_delete).performClick()
        await("deleted") { records(user).takeIf { "Aria Song 11" !in it } }
        // With 11 gone, the rows begin with 12 and then 10.
        await("row gone") { texts(list, R.id.song_title).take(2) == listOf("Aria Song 12", "Aria Song 10") }

        // The last row is Aria Song 1, so its album item must start AlbumActivity with a song
        // whose album is album-1.
        val adapter = list.adapter as LatestMediaAdapter
        (list.layoutManager as LinearLayoutManager).scrollToPosition(adapter.items.size - 1)
        await("last row") { list.findViewHolderForAdapterPosition(adapter.items.size - 1) }.itemView.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.album_content).performClick()
        val intent = await("album") { AppDriver.nextStarted() }
        assertEquals(AlbumActivity::class.java.name, intent.component!!.className)
        assertEquals("album-1", intent.getParcelableExtra<Song>("song")!!.albumId)
    }

    // A tall screen, so that every row is laid out.
    @Config(qualifiers = "h1600dp")
    @Test
    fun multiSelectDeletesTheCheckedRecordsAndTheListFollows() {
        val user = "13800000092"
        val list = openHistory(user, 3)
        await("rows") { texts(list, R.id.song_title).size == 3 }
        // The list's context is the hosting history activity, which the test pauses and resumes by
        // hand below.
        val history = list.context as LatestPlaybackActivity
        (list.parent as View).findViewById<View>(R.id.multi_select).performClick()
        // The history screen is paused while the multi-select screen is in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(history)
        // Opened with the history paused, as it would be on a device.
        val select = AppDriver.open(MultiSelectActivity::class.java)
        val rows = select.findViewById<RecyclerView>(R.id.selectable_collections)
        // In newest-first order, rows 2 and 0 are Aria Song 1 and Aria Song 3, so only Aria Song 2
        // remains.
        await("rows") { rows.getChildAt(2) }.performClick()
        rows.getChildAt(0).performClick()
        select.findViewById<View>(R.id.deleteContent).performClick()
        await("closed") { select.isFinishing }
        assertEquals(listOf("Aria Song 2"), records(user))
        // The list is checked after the resume, as happens when the user returns from the
        // multi-select screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(history)
        await("list follows") { texts(list, R.id.song_title).takeIf { it == listOf("Aria Song 2") } }
    }

    // A tall screen, so that every row is laid out.
    @Config(qualifiers = "h1600dp")
    @Test
    fun aNewUserLikesTwoSongsOfAPlayedAlbumFindsThemInFavouritesPlaysOneAndDeletesBoth() {
        val user = "13800000093"
        // With one record, the only row is Aria Song 1, and its album is opened from its menu.
        val list = openHistory(user, 1)
        val history = list.context as LatestPlaybackActivity
        await("row") { list.getChildAt(0) }.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.album_content).performClick()
        val album = AppDriver.open(AlbumActivity::class.java)
        val songs = album.findViewById<RecyclerView>(R.id.song_list)
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) // the album loads its first page after 200 ms
        // The album's first two songs are liked in turn, and each must reach the cloud's tag-1
        // singles before the next menu is opened.
        listOf("song-1", "song-2").forEachIndexed { row, id ->
            await("song rows") { songs.getChildAt(row) }.findViewById<View>(R.id.iv_more).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.fav_content).performClick()
            await<Boolean>("liked") { cloud.favourites.list(user, 1, "single").any { it.getString("id") == id } }
        }
        // Both screens are finished, so favourites are opened from the main activity that
        // openHistory stored.
        album.finish()
        history.finish()

        AppDriver.accountTab(main!!).requireView().findViewById<View>(R.id.item_my_collection).performClick()
        val favourites = AppDriver.open(CollectionActivityV3::class.java)
        val page = await("Music page") { favourites.supportFragmentManager.fragments.filterIsInstance<CollectionFragment>().firstOrNull() }
        val liked = await("list") { page.childFragmentManager.fragments.filterIsInstance<CollectionListFragment>().firstOrNull()?.view }
        // The newest like comes first: Aria Song 2, then Aria Song 1.
        await("liked rows") { texts(liked, R.id.song_title).takeIf { it == listOf("Aria Song 2", "Aria Song 1") } }
        liked.findViewById<RecyclerView>(R.id.collection_list).getChildAt(0).performClick()
        await("playing") { cloud.music.state("$user-speaker")?.song == "song-2" }
        // Playing from favourites adds a record too, so song-2 now sits above song-1 in the
        // speaker's history.
        assertEquals(listOf("Aria Song 2", "Aria Song 1"), records(user))

        page.requireView().findViewById<View>(R.id.multi_select).performClick()
        val select = AppDriver.open(MultiSelectCollectionActivity::class.java)
        // Select-all checks both liked songs, so one confirmation removes them all.
        select.findViewById<View>(R.id.select_all).performClick()
        select.findViewById<View>(R.id.unlike_songs).performClick()
        AppDriver.dialog(select, "Unlike")!!.dialog!!.findViewById<View>(R.id.dialog_btn_positive).performClick()
        await("deleted") { cloud.favourites.list(user, 1, "single").isEmpty() }
        await("list follows") { texts(liked, R.id.song_title).isEmpty() }
    }
}
