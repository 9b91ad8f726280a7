/*
 * One test follows OsPushService subscriptions end to end against a local CloudServer. It adds a
 * user with a bound speaker, maps the SDK token to that user, and initializes IFlyHome with the
 * custom-token login way before building and binding the service through Robolectric. A single
 * SubscribeCallback writes every callback into one list, which AppDriver.await polls while
 * messages arrive from other threads. A music command sent through the SDK and a status change
 * made on the server must both come back as JSON messages, and unsubscribing the speaker's media
 * state has to leave the user's device-state subscription in place.
 */
package com.iflytek.home.sdk.push

import android.app.Application
import com.iflytek.home.app.AppDriver
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.Response
import standin.CloudServer
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OsPushServiceTest {
    /**
     * The server starts when the test instance is constructed, so each test instance gets its own.
     */
    private val cloud = CloudServer().start()
    /**
     * A copy-on-write list lets await iterate the entries while callbacks append from another
     * thread.
     */
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun tearDown() = cloud.stop()

    @Test
    fun subscriptionsGetTheStandInsChangesUntilUnsubscribed() {
        val user = cloud.addUser("13700009999", "123456")
        val userId = cloud.profiles[user]!!.getString("user_id")
        cloud.bindSpeaker(user, "speaker-1", "client-smartconfig")
        cloud.tokens["sdk-token"] = user
        IFlyHome.init(RuntimeEnvironment.getApplication(), "app-key", IFlyHome.LoginWay.CUSTOM_TOKEN, "wx-id")
        // The custom token is set after init, and the server resolves it to the user created
        // above.
        IFlyHome.customToken = "sdk-token"
        val service = Robolectric.buildService(OsPushService::class.java).create().bind().get()
        service.addSubscribeCallback(object : OsPushService.SubscribeCallback() {
            override fun onDeviceMediaStateSubscribed(deviceId: String) { events += "media $deviceId" }
            override fun onUserDeviceStateSubscribed(userId: String) { events += "user $userId" }
            override fun onMediaStateMessage(deviceId: String, message: String) { events += message }
            override fun onDeviceStateMessage(userId: String, message: String) { events += message }
            override fun onDeviceMediaStateUnsubscribed(deviceId: String) { events += "unsubscribed $deviceId" }
        })

        assertEquals(1, service.subscribeDeviceMediaState("speaker-1"))
        assertEquals(1, service.subscribeUserDeviceState(userId))
        // Waits for both subscribed callbacks and two raw "pong" messages before any state change
        // is triggered.
        AppDriver.await("both open and answered") { events.containsAll(listOf("media speaker-1", "user $userId")) && events.count { it == "pong" } == 2 }
        IFlyHome.musicControlPlay("speaker-1", "song-1", "home", object : ResponseCallback {
            override fun onResponse(data: Response<String>) {}
            override fun onFailure(call: Call<String>, t: Throwable) {}
        })
        // Marking the speaker offline on the server is expected to produce the device_state
        // message.
        cloud.speakerStatus("speaker-1", "offline")
        // Entries that are not JSON, such as the subscribe notices and the pongs, are dropped; the
        // wait ends once exactly two JSON messages are present.
        val messages = AppDriver.await("two messages") { events.mapNotNull { runCatching { JSONObject(it) }.getOrNull() }.takeIf { it.size == 2 } }
        // Messages are keyed by their type field, one per type here: music_state and device_state.
        val byType = messages.associateBy { it.getString("type") }
        assertEquals("song-1", byType.getValue("music_state").getJSONObject("data").getJSONObject("music").getString("id"))
        assertEquals("offline", byType.getValue("device_state").getJSONObject("data").getString("state"))

        assertEquals(1, service.unsubscribeDeviceMediaState("speaker-1"))
        AppDriver.await("unsubscribed") { events.contains("unsubscribed speaker-1") }
        // After unsubscribing, no device is left in the media list, while the user stays in the
        // device-state list.
        assertEquals(emptyList<String>(), service.subscribedMediaStateDevices)
        assertTrue(service.subscribedDeviceStateUsers.contains(userId))
    }
}
