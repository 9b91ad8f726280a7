/*
 * Tests the favourites screen against a local cloud whose music catalogue, favourites store and
 * per-speaker play state the tests read directly. Each test creates a user with one or more bound
 * speakers and seeds likes built by entry(). openFavourites then waits until the first speaker is
 * in device storage and the tag tabs exist. The tests find a tag's page by its tagId and take the
 * song list of that page. They check playing, unliking, album actions, switching speakers, syncing
 * with the cloud and multi-select deletion, awaiting both the cloud's data and the visible rows.
 */
package com.iflytek.home.app.main.collection

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.await
import com.iflytek.home.app.AppDriver.texts
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.utils.DevicesStorage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
// A tall screen, so that every row of the lists is laid out.
@Config(qualifiers = "h1000dp")
class FavouritesTest : CloudTest() {
    /** A song or album of the music catalogue, in the form a like of it takes (its source type and business as the catalogue has them). */
    private fun entry(id: String) = (cloud.music.songs[id] ?: cloud.music.albums.getValue(id)).let {
        JSONObject().put("id", id).put("name", it["name"]).put("artist", it["artist"]).put("source_type", it.opt("source_type"))
            .put("business", it.opt("business")).put("album_id", it.optString("album_id", id)).put("available", true)
    }

    /** A new user with the speakers of the clients given, signed in, on the favourites screen. */
    private fun openFavourites(phone: String, vararg clients: String = arrayOf("client-smartconfig")): CollectionActivityV3 {
        cloud.addUser(phone, "secret")
        // Each speaker's device id joins the phone and the client with a dash, for example
        // 13800000082-client-qr.
        clients.forEach { cloud.bindSpeaker(phone, "$phone-$it", it) }
        val main = AppDriver.signIn(cloud, phone)
        val account = AppDriver.accountTab(main)
        // Only the first client's speaker is awaited in device storage before the favourites
        // screen is opened.
        await("speakers") { DevicesStorage.get(main).deviceList?.any { it.deviceId == "$phone-${clients[0]}" } }
        account.requireView().findViewById<View>(R.id.item_my_collection).performClick()
        // The screen is returned only after at least one tag tab has been built from the cloud's
        // answer.
        return AppDriver.open(CollectionActivityV3::class.java).also { await<Boolean>("tags") { it.findViewById<TabLayout>(R.id.tabs).tabCount > 0 } }
    }

    private fun page(activity: CollectionActivityV3, tagId: Int) = await("page of tag $tagId") {
        // Pages are matched by the tagId in their arguments. The Music tab is tag 1 and the
        // Stories tab, at index 1, is tag 2.
        activity.supportFragmentManager.fragments.filterIsInstance<CollectionFragment>().firstOrNull { it.arguments?.getInt("tagId") == tagId }
    }

    private fun songs(page: CollectionFragment) = await("songs") {
        page.childFragmentManager.fragments.filterIsInstance<CollectionListFragment>().firstOrNull()?.view
    }

    private fun menu(row: View, item: Int) {
        // This opens a row's more menu and clicks the given item in the dialog it shows, so the
        // item must be in the latest dialog.
        row.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
    }

    @Test
    fun favouritesListATagsSongsAndAlbumsAndUnlikeFromTheirMenus() {
        val user = "13800000081"
        cloud.favourites.like(user, 1, "single", entry("song-1"))
        cloud.favourites.like(user, 1, "single", entry("song-2"))
        cloud.favourites.like(user, 1, "album", entry("album-2"))
        val activity = openFavourites(user)
        val speaker = "$user-client-smartconfig"
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Music", "Stories", "Videos"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val page = page(activity, 1)
        val list = songs(page)
        // The newest like comes first: song-2 was liked after song-1, so its title Aria Song 2 is
        // on top.
        await("song rows") { texts(list, R.id.song_title).takeIf { it == listOf("Aria Song 2", "Aria Song 1") } }
        // Clicking the second row plays song-1 with the shown list as the playlist, in display
        // order song-2, song-1.
        list.findViewById<RecyclerView>(R.id.collection_list).getChildAt(1).performClick()
        await("playing") { cloud.music.state(speaker)?.takeIf { it.song == "song-1" && it.playlist == listOf("song-2", "song-1") } }

        // Unliking row 0 removes song-2 both on screen and in the cloud's tag-1 singles.
        menu(list.findViewById<RecyclerView>(R.id.collection_list).getChildAt(0), R.id.unlike_song)
        await("unliked") { texts(list, R.id.song_title).takeIf { it == listOf("Aria Song 1") } }
        assertEquals(listOf("song-1"), cloud.favourites.list(user, 1, "single").map { it.getString("id") })

        // The album view of the same tag has one row, for the liked album-2.
        page.requireView().findViewById<View>(R.id.album_tag).performClick()
        val albums = await("albums") { page.childFragmentManager.fragments.filterIsInstance<AlbumFragment>().firstOrNull()?.view }
        await("album rows") { texts(albums, R.id.group_item_title).takeIf { it == listOf("Bold Beat Album") } }
        val album = albums.findViewById<RecyclerView>(R.id.album_list).getChildAt(0).findViewById<View>(R.id.iv_more)
        album.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.play_album).performClick()
        // Playing album-2 is expected to start its song-26 with the speaker's state marked as an
        // album.
        await("album playing") { cloud.music.state(speaker)?.takeIf { it.song == "song-26" && it.kind == "album" } }
        album.performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.delete_album).performClick()
        // Deleting must empty both the visible rows and the cloud's album likes of tag 1.
        await("album removed") { texts(albums, R.id.group_item_title).isEmpty() && cloud.favourites.list(user, 1, "album").isEmpty() }
    }

    @Test
    fun anEmptyTagShowsNoRowsAndTheSpeakerSwitchReloadsForTheChosenSpeaker() {
        val user = "13800000082"
        val activity = openFavourites(user, "client-smartconfig", "client-qr")
        // The Stories tag has no likes for this user, so its list adapter must have no items.
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        val list = songs(page(activity, 2))
        assertEquals(0, list.findViewById<RecyclerView>(R.id.collection_list).adapter!!.itemCount)

        activity.findViewById<View>(R.id.device_menu).performClick()
        val sheet = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.device_list)
        // The speaker sheet lists both bound speakers. Its second row is the QR client's speaker,
        // labelled QR Speaker.
        await("speaker rows") { sheet.getChildAt(1) }.performClick()
        await("label") { activity.findViewById<TextView>(R.id.selected_device).text.takeIf { it == "QR Speaker" } }
        await("favourites of the chosen speaker") {
            // The reload is proven by a collections request that carries the chosen speaker's
            // device id.
            cloud.requests.any { it.path!!.startsWith("/web/music/collections?device_id=$user-client-qr") }
        }
    }

    @Test
    fun syncStartsAtTheCloudTheBarWaitsAndItEndsWithItsCount() {
        val user = "13800000083"
        cloud.favourites.like(user, 1, "single", entry("song-1"))
        // With one like in tag 1 and one in tag 2, the expected count of 2 spans both tags.
        cloud.favourites.like(user, 2, "single", entry("song-2"))
        val page = page(openFavourites(user), 1)
        songs(page)
        // The test waits for this user's push binding before starting the sync, so that messages
        // from the cloud can reach the app while the bar waits.
        AppDriver.awaitPush(cloud, cloud.profiles[user]!!.getString("user_id"))
        page.requireView().findViewById<View>(R.id.sync_content).performClick()
        val bar = page.requireView().findViewById<TextView>(R.id.tv_sync)
        await("waiting") { bar.text.takeIf { it == "同步中" } }
        await("sync end") { AppDriver.toast() == "Synced 2 songs" }
        // After the sync the bar reads 同步 again, and the cloud no longer lists the user as
        // syncing.
        assertEquals("同步" to false, bar.text.toString() to (user in cloud.favourites.syncing))
    }

    @Test
    fun multiSelectDeletesTheCheckedSongsAndTheListFollows() {
        val user = "13800000084"
        cloud.favourites.like(user, 1, "single", entry("song-1"))
        cloud.favourites.like(user, 1, "single", entry("song-2"))
        val activity = openFavourites(user)
        val page = page(activity, 1)
        val list = songs(page)
        await("song rows") { texts(list, R.id.song_title).size == 2 }
        page.requireView().findViewById<View>(R.id.multi_select).performClick()
        val select = AppDriver.open(MultiSelectCollectionActivity::class.java)
        // The rows run newest first, so checking row 1 selects song-1 and leaves song-2.
        await("rows") { select.findViewById<RecyclerView>(R.id.selectable_collections).getChildAt(1) }.performClick()
        select.findViewById<View>(R.id.unlike_songs).performClick()
        val warning = AppDriver.dialog(select, "Unlike")!!
        // Nothing is deleted until the positive button of the Unlike confirmation is pressed.
        warning.dialog!!.findViewById<View>(R.id.dialog_btn_positive).performClick()
        await("closed") { select.isFinishing }
        assertEquals(listOf("song-2"), cloud.favourites.list(user, 1, "single").map { it.getString("id") })
        // The favourites list, still open underneath, must update to the one remaining song.
        await("list follows") { texts(list, R.id.song_title).takeIf { it == listOf("Aria Song 2") } }
    }
}
