/*
 * Drives a signed-in app through each kind of push message the test cloud can send, then checks
 * what the app shows or stores. Every test starts with signIn, which binds the speaker, signs in,
 * and waits until the app's push bindings for the user id and the speaker reach the cloud.
 * Messages are sent raw with cloud.push, or through cloud.changed and cloud.speakerStatus.
 * playElsewhere triggers one indirectly by posting a play request with the user's own token.
 * Assertions read MusicStateStore and DevicesStorage, screens the tests opened, or the cloud's
 * recorded requests.
 */
package com.iflytek.home.app.push

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.device.DeviceInfoActivity
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.device.config.net.ap.ApDeviceConnectingActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.main.music.MusicDetailActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.AuthCodeResponse
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.webview.SDKWebViewActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Each push message type, sent by the cloud stand-in to a signed-in user with one speaker (the favourites sync's end: FavouritesTest). */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest : CloudTest() {
    companion object {
        /**
         * Shared by every instance of the class, and JUnit builds a new instance for each test
         * method, so each test gets its own phone number.
         */
        private var users = 0
    }

    /**
     * Incremented before formatting and padded to four digits, so the first instance signs up as
     * 13700000001.
     */
    private val phone = cloud.addUser("1370000%04d".format(++users), "123456")
    private val speaker = "speaker-$phone"

    /** Signed in with one speaker; the app's push account and alias are bound at the stand-in. */
    private fun signIn(): MainActivity {
        // Bound before sign-in, so the device list loaded at sign-in already holds this speaker.
        cloud.bindSpeaker(phone, speaker, "client-smartconfig")
        val main = AppDriver.signIn(cloud, phone)
        // Pushes are sent only after both waits return, once the app is registered for the user's
        // id and for the speaker.
        AppDriver.awaitPush(cloud, cloud.profiles[phone]!!.getString("user_id"))
        AppDriver.awaitPush(cloud, speaker)
        return main
    }

    /**
     * Passes whichever device DevicesStorage has selected; after signIn the only bound device is
     * this speaker.
     */
    private fun details(main: MainActivity) = AppDriver.open(DeviceInfoActivity::class.java,
        Intent(main, DeviceInfoActivity::class.java).putExtra("device", DevicesStorage.get(main).currentSelectedDevice))

    /**
     * Builds the data of a music_state message. For example, song("Older", false) gives playing
     * false, with id and name "Older" and artist "Older artist".
     */
    private fun song(name: String, playing: Boolean) = JSONObject().put("music_player", JSONObject().put("playing", playing))
        .put("music", JSONObject().put("id", name).put("name", name).put("artist", "$name artist"))

    /** The user's other phone plays a song on the speaker: the play state changes at the cloud. */
    private fun playElsewhere(song: String) {
        // first throws if this phone holds no token, so this must run after signIn.
        val token = cloud.tokens.entries.first { it.value == phone }.key
        val body = JSONObject().put("device_id", speaker).put("media_id", song).toString().toRequestBody("application/json".toMediaType())
        // Runs synchronously and closes the response unread; only the cloud's side effect matters.
        OkHttpClient().newCall(Request.Builder().url("${cloud.url}/web/music/control/play/song").header("Authorization", "Bearer $token")
            .post(body).build()).execute().close()
    }

    @Test
    fun musicStateIsStoredAndThePlayerFollowsNewerStates() {
        MusicDetailActivity.start(signIn())
        val artist = AppDriver.open(MusicDetailActivity::class.java).findViewById<TextView>(R.id.music_subtitle_expanded)
        playElsewhere("song-26")
        // The expanded subtitle shows the artist, and the test cloud reports "Bold Beat" as
        // song-26's artist.
        AppDriver.await("the player shows the new song") { artist.text == "Bold Beat" }
        // An older state is stored but not posted: the player keeps the newer one.
        cloud.push(speaker, JSONObject().put("type", "music_state").put("data", song("Older", false)).put("timestamp", 1).toString())
        // Timestamp 1 is older than the state playElsewhere just produced. The store takes it,
        // while the player view keeps the newer song.
        AppDriver.await("older state stored") { MusicStateStore.musicState?.music?.name == "Older" }
        assertEquals("Bold Beat", artist.text)
    }

    @Test
    fun speakerBoundByAnotherUserClosesDetailsShowsTheDialogAndLeavesTheList() {
        val main = signIn()
        val details = details(main)
        // Reuses the current counter without incrementing; the 139 prefix keeps this second user
        // distinct from the test's own 137 number.
        cloud.bindSpeaker(cloud.addUser("1390000%04d".format(users), "123456"), speaker, "client-smartconfig")
        // takeIf yields null until an AlertDialog is actually showing.
        val dialog = AppDriver.await("dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        assertTrue(details.isFinishing)
        assertEquals("Wi-Fi Speaker is now bound to another account.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertFalse(DevicesStorage.get(main).deviceList!!.any { it.deviceId == speaker })
        // No speaker left: confirming leads to adding one.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.await("add-device screen") { AppDriver.nextStarted()?.takeIf { it.component!!.className == AddDeviceActivity::class.java.name } }
    }

    @Test
    fun detailUpdateReloadsTheDetailsScreen() {
        val details = details(signIn())
        val path = "/web/user_devices/$speaker"
        // The first count above zero becomes the baseline for the reload check.
        val before = AppDriver.await("first load") { cloud.requests.count { it.path == path }.takeIf { it > 0 } }
        cloud.changed(phone, speaker, "device_detail_updated", JSONObject().put("client_id", "client-smartconfig").put("device_id", speaker))
        // The reload is seen only as a larger request count for the speaker's detail path, not
        // through the UI.
        AppDriver.await("reload") { cloud.requests.count { it.path == path } > before }
        assertFalse(details.isFinishing)
    }

    @Test
    fun zoneUpdateOpensTheSoftApFlowsPage() {
        val main = signIn()
        // The third argument is the current Unix time in seconds.
        val code = AuthCodeResponse(5, 600, (System.currentTimeMillis() / 1000).toInt(), "code")
        AppDriver.open(ApDeviceConnectingActivity::class.java, Intent(main, ApDeviceConnectingActivity::class.java)
            .putExtra(ApDeviceConnectingActivity.EXTRA_AUTH_CODE, code).putExtra(ApDeviceConnectingActivity.EXTRA_CLIENT_ID, "client-ap"))
        val zone = "${cloud.url}/h5/zone"
        // The client id matches the one the connecting screen was opened with, and the
        // redirect_url must come back as the started page's "url" extra.
        cloud.changed(phone, speaker, "update_zone", JSONObject().put("client_id", "client-ap").put("device_id", speaker).put("redirect_url", zone))
        val page = AppDriver.await("page") { AppDriver.nextStarted() }
        assertEquals(SDKWebViewActivity::class.java.name, page.component!!.className)
        assertEquals(zone, page.getStringExtra("url"))
    }

    @Test
    fun speakerGoingOfflineToastsAndMarksTheMusicPaused() {
        val main = signIn()
        playElsewhere("song-1")
        AppDriver.await("music state") { MusicStateStore.musicState?.music?.id == "song-1" }
        cloud.speakerStatus(speaker, "offline")
        AppDriver.await("offline toast") { AppDriver.toast() == "设备处于离线状态" }
        // The playing flag turns false even though no new music_state was pushed.
        assertEquals(false, MusicStateStore.musicState!!.playState!!.playing)
        assertEquals("offline", DevicesStorage.get(main).currentSelectedDevice!!.status)
        cloud.speakerStatus(speaker, "online")
        AppDriver.await("online") { DevicesStorage.get(main).currentSelectedDevice!!.status == "online" }
    }

    @Test
    fun messageWithoutDataIsDropped() {
        signIn()
        playElsewhere("song-2")
        AppDriver.await("music state") { MusicStateStore.musicState?.music?.id == "song-2" }
        // A music_state with a type and timestamp but no data field.
        cloud.push(speaker, JSONObject().put("type", "music_state").put("timestamp", System.currentTimeMillis()).toString())
        // Acts as a marker. Once its toast shows, the earlier message has been handled, so a
        // stored song still equal to song-2 shows that message was dropped.
        cloud.speakerStatus(speaker, "offline")
        AppDriver.await("the next message") { AppDriver.toast() == "设备处于离线状态" }
        assertEquals("song-2", MusicStateStore.musicState!!.music!!.id)
    }
}
