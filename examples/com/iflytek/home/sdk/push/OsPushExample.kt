/*
 * Starts CloudServer with speaker-1 bound to an account, initialises IFlyHome with a custom token
 * the server knows, and builds OsPushService through Robolectric. A SubscribeCallback prints each
 * event, counts "pong" messages and flags unsubscriptions. After subscribing to the speaker's
 * media state and the user's device state, the test waits for two pongs, triggers a play and an
 * offline status, and then unsubscribes from both, waiting on the flag each time. Between steps,
 * idle drives the main looper.
 */
package com.iflytek.home.sdk.push

import android.app.Application
import android.os.Looper
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.Response
import standin.CloudServer

/**
 * The SDK's push service over the web socket at the cloud stand-in: subscribes a speaker's media
 * state and its user's device state, prints what arrives while the stand-in's speaker plays and
 * goes offline, and unsubscribes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OsPushExample {
    @Test
    fun run() {
        val cloud = CloudServer().start()
        cloud.bindSpeaker("13800000000", "speaker-1", "client-smartconfig")
        // The user id comes from the server's profile for the account bound above, so the
        // device-state subscription names that same user.
        val userId = cloud.profiles.getValue("13800000000").getString("user_id")
        cloud.tokens["example-token"] = "13800000000"
        IFlyHome.init(RuntimeEnvironment.getApplication(), "app-key", IFlyHome.LoginWay.CUSTOM_TOKEN, "wx-id")
        // This must be the same string as the cloud.tokens key set above.
        IFlyHome.customToken = "example-token"

        val service = Robolectric.buildService(OsPushService::class.java).create().bind().get()
        var unsubscribed = false
        var pongs = 0
        service.addSubscribeCallback(object : OsPushService.SubscribeCallback() {
            override fun onDeviceMediaStateSubscribed(deviceId: String) = println("subscribed media state of $deviceId")
            override fun onUserDeviceStateSubscribed(userId: String) = println("subscribed device state of $userId")
            override fun onMediaStateMessage(deviceId: String, message: String) { println("media state of $deviceId: $message"); if (message == "pong") pongs++ }
            override fun onDeviceStateMessage(userId: String, message: String) { println("device state of $userId: $message"); if (message == "pong") pongs++ }
            override fun onDeviceMediaStateUnsubscribed(deviceId: String) { println("unsubscribed media state of $deviceId"); unsubscribed = true }
            override fun onUserDeviceStateUnsubscribed(userId: String) { println("unsubscribed device state of $userId"); unsubscribed = true }
        })
        println("subscribeDeviceMediaState: " + service.subscribeDeviceMediaState("speaker-1"))
        println("subscribeUserDeviceState: " + service.subscribeUserDeviceState(userId))
        // Waits for both pongs, one per subscription, with at most a second spent.
        idle { pongs == 2 } // each socket pings as it opens

        IFlyHome.musicControlPlay("speaker-1", "song-1", "home", object : ResponseCallback {
            override fun onResponse(data: Response<String>) {}
            override fun onFailure(call: Call<String>, t: Throwable) {}
        })
        cloud.speakerStatus("speaker-1", "offline")
        // A condition that never holds makes idle run all 50 rounds, so the messages caused by the
        // play and the offline status get printed.
        idle { false }
        println("unsubscribeDeviceMediaState: " + service.unsubscribeDeviceMediaState("speaker-1"))
        idle { unsubscribed }
        // Reset so the second wait needs the device-state unsubscription's own callback, not the
        // earlier one.
        unsubscribed = false
        println("unsubscribeUserDeviceState: " + service.unsubscribeUserDeviceState(userId))
        idle { unsubscribed }
        cloud.stop()
    }

    /** Runs the main looper (it sends the keep-alive pings) until the condition holds, or for a second. */
    private fun idle(done: () -> Boolean) {
        // The condition is checked right after each idle, so the method returns without sleeping
        // once it holds. At most 50 sleeps of 20 ms bound the wait.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }
}
