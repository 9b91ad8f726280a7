package com.iflytek.home.app.main.latest

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.await
import com.iflytek.home.app.AppDriver.texts
import com.iflytek.home.app.R
import com.iflytek.home.app.main.album.AlbumActivity
import com.iflytek.home.app.model.Song
import com.iflytek.home.app.utils.DevicesStorage
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.CloudServer

@RunWith(RobolectricTestRunner::class)
class PlayHistoryTest {
    companion object {
        private lateinit var cloud: CloudServer

        @BeforeClass
        @JvmStatic
        fun startCloud() {
            cloud = CloudServer().start()
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() = cloud.stop()
    }

    /** A new user whose speaker played songs 1..count (the last most recently), on the history screen. */
    private fun openHistory(phone: String, count: Int): RecyclerView {
        cloud.addUser(phone, "secret")
        val speaker = cloud.bindSpeaker(phone, "$phone-speaker", "client-smartconfig").getString("device_id")
        (1..count).forEach {
            cloud.favourites.record(speaker, JSONObject().put("id", "m$it").put("name", "Song $it").put("artist", "Artist")
                .put("source_type", "kugou").put("business", "music").put("album_id", if (it == 1) "album-1" else null))
        }
        val main = AppDriver.signIn(cloud, phone)
        main.findViewById<View>(R.id.account_content).performClick()
        await("speakers") { DevicesStorage.get(main).deviceList?.any { it.deviceId == speaker } }
        main.findViewById<View>(R.id.item_my_latest_playback).performClick()
        val activity = AppDriver.open(LatestPlaybackActivity::class.java)
        return await("records") { activity.supportFragmentManager.fragments.filterIsInstance<LatestMediaFragment>().firstOrNull()?.view }
            .findViewById(R.id.recycler_view)
    }

    private fun records(phone: String) = cloud.favourites.history["$phone-speaker"]!!.map { it.getString("music_name") }

    @Test
    fun historyPagesOnAndARecordIsDeletedOrOpensItsAlbumFromItsMenu() {
        val user = "13800000091"
        val list = openHistory(user, 12)
        await("first page") { texts(list, R.id.song_title).firstOrNull() == "Song 12" }
        assertEquals(10, (list.adapter as LatestMediaAdapter).items.size)
        list.scrollBy(0, 100000)
        await("second page") { (list.adapter as LatestMediaAdapter).items.takeIf { it.size == 12 } }
        assertEquals("Song 1", (list.adapter as LatestMediaAdapter).items.last().musicName)

        list.scrollToPosition(0)
        await("top row") { list.findViewHolderForAdapterPosition(0) }.itemView.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_delete).performClick()
        await("deleted") { records(user).takeIf { "Song 12" !in it } }
        await("row gone") { texts(list, R.id.song_title).firstOrNull() == "Song 11" }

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
        val history = list.context as LatestPlaybackActivity
        (list.parent as View).findViewById<View>(R.id.multi_select).performClick()
        // The history screen is paused while the multi-select screen is in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(history)
        val select = AppDriver.open(MultiSelectActivity::class.java)
        val rows = select.findViewById<RecyclerView>(R.id.selectable_collections)
        await("rows") { rows.getChildAt(2) }.performClick()
        rows.getChildAt(0).performClick()
        select.findViewById<View>(R.id.deleteContent).performClick()
        await("closed") { select.isFinishing }
        assertEquals(listOf("Song 2"), records(user))
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(history)
        await("list follows") { texts(list, R.id.song_title).takeIf { it == listOf("Song 2") } }
    }
}
