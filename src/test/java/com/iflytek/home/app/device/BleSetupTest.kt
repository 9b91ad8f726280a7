package com.iflytek.home.app.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.device.config.net.ble2.BleService
import com.iflytek.home.app.device.config.net.ble2.DeviceConnectingActivity
import com.iflytek.home.app.device.config.net.ble2.InputNetActivity2
import com.iflytek.home.app.device.config.net.ble2.NetConfigFailedActivity
import com.iflytek.home.app.device.config.net.ble2.WaitDeviceBluetoothActivity2
import com.iflytek.home.app.device.config.net.bluetooth.BluetoothLeService
import com.iflytek.home.app.device.config.net.bluetooth.DeviceScanActivity
import com.iflytek.home.app.device.config.net.bluetooth.InputNetActivity
import com.iflytek.home.app.device.config.net.bluetooth.WaitDeviceBluetoothActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import com.iflytek.home.sdk.webview.WebViewWrapper
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.Call
import retrofit2.Response
import standin.BleSpeaker
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleSetupTest : CloudTest() {
    companion object {
        /**
         * Passed to BleSpeaker where the older tests pass the client id "client-ble".
         */
        private const val BLE2 = "b1e25ea7-0000-4000-8000-000000000005"
        private val home = mapOf("HomeNet5G" to "secret123")
    }

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun location() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /**
     * The catalogue entry for the client id, re-parsed with Gson into the app's Product, as put in
     * the "product" extra.
     */
    private fun product(clientId: String): Product = Gson().fromJson(cloud.catalogue.byClientId(clientId).toString(), Product::class.java)

    /**
     * Each pass moves the clock 200 ms, so 300 passes cover 60 s of looper time; started-service
     * intents are delivered before the check, so a start the app just issued has already reached
     * its service.
     */
    private fun <A> step(what: String, condition: () -> A?): A = AppDriver.awaitTime(what, Duration.ofMillis(200)) {
        AppDriver.deliverStarts()
        condition()
    }

    /** The user's speakers as the app's SDK lists them. */
    private fun userDevices(): String {
        // Set from the SDK's callback thread; await idles the main looper and polls until it is
        // non-null.
        var body: String? = null
        IFlyHome.getUserDevices(object : ResponseCallback {
            override fun onResponse(response: Response<String>) { body = response.body() }
            // A failure also fills body, with the throwable's text, so the wait ends and the
            // caller's contains check fails instead of timing out.
            override fun onFailure(call: Call<String>, t: Throwable) { body = t.toString() }
        })
        return AppDriver.await("device list") { body }
    }

    /**
     * BLE2 from the catalogue's wizard (the catalogue paused under it) with Bluetooth off to the
     * connecting screen, the Wi-Fi password typed. One tap opens one Wi-Fi page with one device code.
     */
    private fun ble2(phone: String, speaker: BleSpeaker, password: String): DeviceConnectingActivity {
        // A new user per test, so the device list checked at the end is this user's alone.
        val main = AppDriver.signIn(cloud, cloud.addUser(phone, "pw$phone"))
        // Running before the flow starts, so the app's binds and starts reach this instance.
        AppDriver.runService(BleService::class.java)
        // Bluetooth off, so the wizard opens with its dialog, which the assertion below sees
        // showing.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        main.findViewById<View>(R.id.add_device).performClick()
        val catalogue = Robolectric.buildActivity(AddDeviceActivity::class.java, AppDriver.nextStarted()).setup()
        AppDriver.clickText(catalogue.get().findViewById(R.id.tag_list), "Portable")
        AppDriver.clickText(catalogue.get().findViewById(R.id.view_pager), "BLE Speaker")
        val intent = AppDriver.nextStarted()!!
        catalogue.pause()
        val wizard = Robolectric.buildActivity(WaitDeviceBluetoothActivity2::class.java, intent).setup()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // The user turns Bluetooth on in the system's settings and comes back.
        speaker.advertise()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // pause then resume plays the trip to the settings and back; the dialog is expected closed
        // after it.
        wizard.pause().resume()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val panel = wizard.get()
        // Waits until the panel names the found speaker before its button is tapped.
        step("the found speaker") { panel.findViewById<TextView>(R.id.client_name)?.text?.takeIf { it == "BLE Speaker" } }
        panel.findViewById<View>(R.id.btn_device).performClick()
        // The first started intent is the Wi-Fi page; the loop below checks that no second one
        // follows.
        val next = step("wifi page") { AppDriver.nextStarted() }
        // A while later, still no second page.
        repeat(10) {
            Thread.sleep(50)
            // Ten rounds of 200 ms of looper clock: two seconds for a duplicate page or service
            // start to appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            AppDriver.deliverStarts()
            assertNull(AppDriver.nextStarted())
        }
        // Exactly one device code was requested at the cloud for this speaker's id, for the single
        // tap.
        assertEquals(1, cloud.requests.count { it.method == "POST" && it.path!!.startsWith("/web/device_codes?") && speaker.deviceId in it.path!! })
        // The wizard goes to the background before the Wi-Fi page is built from the intent it
        // started.
        wizard.pause().stop()
        val input = Robolectric.buildActivity(InputNetActivity2::class.java, next).setup()
        assertEquals(InputNetActivity2::class.java.name, input.intent.component!!.className)
        input.get().findViewById<EditText>(R.id.wifi_name).setText("HomeNet5G")
        input.get().findViewById<EditText>(R.id.wifi_password).setText(password)
        input.get().findViewById<View>(R.id.next).performClick()
        val connecting = step("connecting page") { AppDriver.nextStarted() }
        // The input page is torn down before the connecting page is built from the intent it
        // started.
        input.pause().stop().destroy()
        return Robolectric.buildActivity(DeviceConnectingActivity::class.java, connecting).setup().get()
    }

    @Test
    fun ble2SpeakerJoinsTheWifiAndBindsWithTheAppsCode() {
        // PIECES is the speaker's protocol for this flow; the failure test uses WHOLE.
        val speaker = BleSpeaker(cloud, BLE2, BleSpeaker.Protocol.PIECES, home)
        val connecting = ble2("13800000111", speaker, "secret123")
        step("speaker bound") { speaker.bound }
        // The app told the speaker to disconnect once setup was done.
        assertTrue(speaker.written.contains("disconnect"))
        // The code the speaker bound with is the one the app handed the connecting page in its
        // extra.
        assertEquals(connecting.intent.getStringExtra("device_code"), speaker.code)
        assertEquals(MainActivity::class.java.name, step("main screen") { AppDriver.nextStarted() }.component!!.className)
        assertTrue(userDevices().contains(speaker.deviceId))
    }

    @Test
    fun ble2SpeakerThatNeverConfirmsEndsOnTheFailurePage() {
        val speaker = BleSpeaker(cloud, BLE2, BleSpeaker.Protocol.WHOLE, home)
        val connecting = ble2("13800000112", speaker, "wrong-password")
        // Waits until the connecting page polls the device code, so it is already polling when its
        // start time moves back.
        step("first poll") { cloud.requests.any { it.path!!.startsWith("/web/device_codes/") } }
        connecting.startTime -= 121_000 // two minutes pass
        val failed = step("failure page") { AppDriver.nextStarted() }
        assertEquals(NetConfigFailedActivity::class.java.name, failed.component!!.className)
        val page = Robolectric.buildActivity(NetConfigFailedActivity::class.java, failed).setup().get()
        // find takes the first TextView under each id, which works whether the id sits on the text
        // or on a group around it.
        assertEquals(listOf("添加设备失败", "设备绑定失败，请稍后重试", "重试"), listOf(R.id.title, R.id.subtitle, R.id.retry).map {
            (AppDriver.find(page.findViewById<View>(it)) { view -> view is TextView } as TextView).text.toString()
        })
        // With the wrong password the speaker never joined, yet the next line shows it was still
        // sent the typed name, the password and a code.
        assertNull(speaker.joined)
        assertTrue(speaker.written.any { it.startsWith("id HomeNet5G\npwd wrong-password\ncode ") })
    }

    /** The older BLE flow from the wizard to the Wi-Fi page, connected to the speaker. */
    private fun ble(phone: String, speaker: BleSpeaker): InputNetActivity {
        AppDriver.signIn(cloud, cloud.addUser(phone, "pw$phone"))
        AppDriver.runService(BluetoothLeService::class.java)
        // Bluetooth on from the start: this flow has no dialog step.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        speaker.advertise()
        // The wizard is started directly with its product, not through the catalogue.
        val intent = Intent(app, WaitDeviceBluetoothActivity::class.java).putExtra("product", product("client-ble"))
        val wizard = Robolectric.buildActivity(WaitDeviceBluetoothActivity::class.java, intent).setup().get()
        wizard.findViewById<View>(R.id.checkbox).performClick()
        wizard.findViewById<View>(R.id.done).performClick()
        val scan = AppDriver.open(DeviceScanActivity::class.java)
        val list = scan.findViewById<RecyclerView>(R.id.device_list)
        // The first row of the scan list, once the adapter has bound it.
        val item = step("listed speaker") { list.findViewHolderForAdapterPosition(0)?.itemView }
        // The listed name starts "iFLY-" rather than the catalogue's name.
        assertTrue(item.findViewById<TextView>(R.id.device_name).text.startsWith("iFLY-"))
        item.performClick()
        return AppDriver.open(InputNetActivity::class.java, step("wifi page") { AppDriver.nextStarted() })
    }

    /**
     * Fills both fields and taps ensure; ssid defaults to the network that home lists.
     */
    private fun send(input: InputNetActivity, password: String, ssid: String = "HomeNet5G") {
        input.findViewById<EditText>(R.id.wifi_name).setText(ssid)
        input.findViewById<EditText>(R.id.wifi_password).setText(password)
        input.findViewById<View>(R.id.ensure).performClick()
    }

    @Test
    fun olderBleSpeakerIsApprovedOnItsPageAndBindsItself() {
        val speaker = BleSpeaker(cloud, "client-ble", BleSpeaker.Protocol.JSON, home)
        val input = ble("13800000113", speaker)
        send(input, "secret123")
        val web = step("verification page") { AppDriver.nextStarted() }
        val page = AppDriver.open(SDKWebViewActivity::class.java, web)
        // The page's part: the user approves the code it shows, and the page reports success.
        val view = page.findViewById<WebView>(R.id.web_view)
        // The user code the verification page was opened with, read from its URL.
        val userCode = shadowOf(view).lastLoadedUrl.toHttpUrl().queryParameter("user_code")
        // The token the sign-in left in the default preferences, used to approve as this user.
        val token = PreferenceManager.getDefaultSharedPreferences(app).getString("accessToken", null)
        OkHttpClient().newCall(Request.Builder().url("${cloud.url}/web/device_codes/$userCode/approve")
            .header("Authorization", "Bearer $token").post("".toRequestBody()).build()).execute().use { assertTrue(it.isSuccessful) }
        (shadowOf(view).getJavascriptInterface(WebViewWrapper.BRIDGE_NAME) as WebViewWrapper).callHandler("authSuccess", "{}", null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(page).resultCode)
        // Robolectric does not pass results between controllers, so the page's result 1 is handed
        // to the Wi-Fi page here.
        shadowOf(input).receiveResult(web, 1, null)
        step("speaker bound") { speaker.bound }
        assertEquals(MainActivity::class.java.name, step("main screen") { AppDriver.nextStarted() }.component!!.className)
        assertTrue(userDevices().contains(speaker.deviceId))
    }

    @Test
    fun olderBleSpeakerAnswersWifiFailedToAWrongPassword() {
        val speaker = BleSpeaker(cloud, "client-ble", BleSpeaker.Protocol.JSON, home)
        send(ble("13800000114", speaker), "wrong-password")
        // The dialog's message must equal the app's text for a wrong Wi-Fi name or password.
        step("wrong-password dialog") {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Wi-Fi 名称或密码不正确"
        }
        // single: one write reached the speaker, and it carried the typed password as a JSON
        // field.
        assertTrue(speaker.written.single().contains("\"password\":\"wrong-password\""))
        assertFalse(speaker.bound)
    }

    @Test
    fun olderBleSpeakerJoinsANetworkWithAShortName() {
        // The speaker accepts only "Home", a four-letter name.
        val speaker = BleSpeaker(cloud, "client-ble", BleSpeaker.Protocol.JSON, mapOf("Home" to "secret123"))
        val input = ble("13800000115", speaker)
        send(input, "secret123", "Home")
        // The button stays enabled after sending with the short name.
        assertTrue(input.findViewById<View>(R.id.ensure).isEnabled)
        // step returns the joined name once the speaker reports one.
        assertEquals("Home", step("speaker joined") { speaker.joined })
    }
}
