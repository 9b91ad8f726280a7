package com.iflytek.home.app.device

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.net.toUri
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.device.bluetooth.BluetoothConfigActivity
import com.iflytek.home.app.device.bluetooth.BluetoothListActivity
import com.iflytek.home.app.device.bluetooth.SendAddressActivity
import com.iflytek.home.app.device.config.net.ConfigNetActivity
import com.iflytek.home.app.device.config.net.WifiListActivity
import com.iflytek.home.app.device.config.net.ap.ApConfigNetService
import com.iflytek.home.app.device.config.net.ap.ApConnectFailedActivity
import com.iflytek.home.app.device.config.net.ap.ApDeviceConnectingActivity
import com.iflytek.home.app.device.config.net.ap.ApWifiListActivity
import com.iflytek.home.app.device.config.net.ap.InputWifiMessageActivity
import com.iflytek.home.app.device.config.net.ap.WaitDeviceApActivity
import com.iflytek.home.app.device.config.net.sound.ConnectNetworkActivity
import com.iflytek.home.app.device.config.net.sound.InputCodeActivity
import com.iflytek.home.app.device.config.net.sound.SearchingDeviceActivity
import com.iflytek.home.app.device.config.net.sound.WaitSoundConfigActivity
import com.iflytek.home.app.device.scan.ScanActivity
import com.iflytek.home.app.device.scan.WaitDeviceScanActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.view.CircleCheckBox
import com.iflytek.home.app.webview.SDKWebViewActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.junit.runners.model.FrameworkMethod
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import standin.AuthCodes
import standin.NetSpeaker
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.URI
import java.time.Duration

/** Adding a new speaker over Wi-Fi, each flow from the wizard screen the catalogue opens. */
@RunWith(SpeakerSetupTest.Runner::class)
class SpeakerSetupTest : CloudTest() {
    /**
     * Robolectric, with the native Neeze sender's class taken from outside the sandbox: the JVM
     * binds a native library to one class loader, and other tests load it outside.
     */
    class Runner(type: Class<*>) : RobolectricTestRunner(type) {
        /**
         * Robolectric's usual configuration for the method, with just that one class left to the
         * outer loader.
         */
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquireClass("com.elberen.neeze.Neeze").build()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its shadow supplies the connection info and the scan results the screens read.
     */
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Every speaker a test made, closed after it.
     */
    private val speakers = ArrayList<NetSpeaker>()
    /**
     * Controllers of screens that keep sending, destroyed after each test.
     */
    private val senders = ArrayList<ActivityController<*>>()

    /** A screen whose sender runs until it is destroyed (the main screen's CLEAR_TOP, played at the end). */
    private fun <A : Activity> sending(type: Class<A>, intent: Intent): A =
        Robolectric.buildActivity(type, intent).setup().also { senders.add(it) }.get()

    @After
    fun closeSpeakers() {
        // The senders are destroyed first, so none is still running when the speakers close.
        senders.forEach { it.pause().stop().destroy() }
        speakers.forEach { it.close() }
        // Cleared so that tests without a sign-in, which set no port, do not inherit one.
        System.clearProperty("smartconfig.port")
    }

    /**
     * The speaker's hotspot takes the prefix from the first model of its catalogue product.
     */
    private fun speaker(clientId: String) =
        NetSpeaker(clientId, product(clientId).models[0].wifiPrefix).also { speakers.add(it) }

    private fun product(clientId: String): Product = Gson().fromJson(cloud.catalogue.byClientId(clientId).toString(), Product::class.java)

    private fun signIn(phone: String) {
        AppDriver.signIn(cloud, cloud.addUser(phone, "secret"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Joined before any setup screen opens, so the Wi-Fi name fields can show "HomeWifi".
        joinWifi("HomeWifi")
        // A free port for the phone's smartconfig listener, where the speaker answers.
        System.setProperty("smartconfig.port", DatagramSocket(0).use { it.localPort }.toString())
    }

    /** The phone's part: on the network ssid, at this machine's address (the one home.host names). */
    private fun joinWifi(ssid: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID("02:1a:11:00:00:01")
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED)
        shadowOf(info).setInetAddress(InetAddress.getByName(URI(cloud.url).host))
        shadowOf(wifi).setConnectionInfo(info)
        // The connectivity broadcast tells listening screens that the phone is now on Wi-Fi with
        // this info.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)))
    }

    private fun <A : Activity> start(type: Class<A>, product: Product): A =
        Robolectric.buildActivity(type, Intent(app, type).putExtra("product", product)).setup().get()

    /**
     * Idles after the click so the work the click posted has run before the next step.
     */
    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper's clock on until the next screen starts. */
    private fun nextScreen(): Intent = AppDriver.await("next screen") {
        // Each check moves the clock a second, so await's 300 tries give up to 300 s of looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppDriver.nextStarted()
    }

    /** Soft-AP up to the connecting screen, with the system's part of ApConfigNetService played here. */
    private fun softAp(speaker: NetSpeaker, atTheCloud: () -> Unit = {}): ApDeviceConnectingActivity {
        val input = start(InputWifiMessageActivity::class.java, product(speaker.clientId))
        // The name field is filled from the joined network, so only the password is typed.
        assertEquals("HomeWifi", input.findViewById<EditText>(R.id.wifi_name).text.toString())
        input.findViewById<EditText>(R.id.wifi_password).setText("password123")
        click(input, R.id.next)
        val wait = AppDriver.open(WaitDeviceApActivity::class.java)
        // Waits for the auth code from the cloud, so atTheCloud acts on a code that already
        // exists.
        AppDriver.await("auth code") { wait.authCodeResponse }
        atTheCloud()
        wait.findViewById<CircleCheckBox>(R.id.checkbox).isChecked = true
        click(wait, R.id.done)
        val list = AppDriver.open(ApWifiListActivity::class.java)
        // A secured neighbour and the speaker's open hotspot, the only one with the speaker's
        // prefix.
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("Neighbour", "02:1a:11:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
            ShadowScanResult.newInstance(speaker.hotspot, "02:1a:11:00:00:03", "[ESS]", -50, 2412),
        ))
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        // The one hotspot of the speaker's prefix is joined by itself.
        assertEquals("\"${speaker.hotspot}\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).lastEnabledNetwork.first).SSID)
        // The phone now sits on the speaker's hotspot, which the screens learn through the
        // broadcast joinWifi sends.
        joinWifi(speaker.hotspot)
        shadowOf(Looper.getMainLooper()).idle()
        // The service is made by hand and registered for binding, since this flow's starts are
        // delivered below.
        val service = Robolectric.buildService(ApConfigNetService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ApConfigNetService::class.java), service.onBind(null))
        click(list, R.id.done)
        val connecting = AppDriver.open(ApDeviceConnectingActivity::class.java)
        // Drains the started-service intents until none is left, delivering each to the service in
        // order.
        generateSequence { shadowOf(app).nextStartedService }.forEach { service.onStartCommand(it, 0, 1) }
        return connecting
    }

    @Test
    fun softApBindsTheSpeakerAndOpensTheMainScreen() {
        signIn("13800001201")
        val speaker = speaker("client-ap").startHotspot()
        softAp(speaker)
        assertEquals(MainActivity::class.java.name, nextScreen().component!!.className)
        // The speaker received the home network's name and password.
        assertEquals("HomeWifi" to "password123", speaker.ssid to speaker.password)
        // The cloud lists exactly this speaker for the user.
        assertEquals(listOf(speaker.deviceId), cloud.speakers["13800001201"]!!.map { it.getString("device_id") })
    }

    @Test
    fun softApWithAnAuthCodeExpiredAtTheCloudFails() {
        signIn("13800001202")
        val speaker = speaker("client-ap").startHotspot()
        val codes = cloud.areas.filterIsInstance<AuthCodes>().single()
        // Moves each of this user's codes back by its own lifetime: one created at 1000 with a
        // lifetime of 600 now reads as created at 400, so it has run out by the time the speaker
        // binds.
        softAp(speaker) { codes.authCodes.values.filter { it.user == "13800001202" }.forEach { it.createdAt -= it.expiresIn } }
        val failed = nextScreen()
        assertEquals(ApConnectFailedActivity::class.java.name, failed.component!!.className)
        // The speaker still tried to bind; its answer from the cloud is checked, and the user's
        // list stays empty.
        assertEquals("3001", AppDriver.await("the speaker's bind") { speaker.bindResult })
        assertEquals("配网过程超时，请重试", failed.getStringExtra("error_message"))
        assertTrue(cloud.speakers["13800001202"]!!.isEmpty())
    }

    @Test
    fun softApSpeakerThatNeverAnswersFails() {
        signIn("13800001203")
        // A silent speaker never answers the app, which should end in the connection-timeout
        // message.
        val speaker = speaker("client-ap").apply { silent = true }.startHotspot()
        softAp(speaker)
        val failed = nextScreen()
        assertEquals(ApConnectFailedActivity::class.java.name, failed.component!!.className)
        assertEquals("设备连接超时，请重试", failed.getStringExtra("error_message"))
        // The failure screen shows the message its intent carried.
        val screen = AppDriver.open(ApConnectFailedActivity::class.java, failed)
        assertEquals("设备连接超时，请重试", screen.findViewById<TextView>(R.id.subtitle).text.toString())
    }

    @Test
    fun smartConfigSendsTheWifiAndBindsTheSpeakerItAnswers() {
        signIn("13800001204")
        val speaker = speaker("client-smartconfig").startListening()
        // The smartconfig wizard takes the password on its own screen, with the name prefilled.
        val wait = start(WaitDeviceSmartConfigActivity::class.java, product("client-smartconfig"))
        assertEquals("HomeWifi", wait.findViewById<EditText>(R.id.wifi_name).text.toString())
        wait.findViewById<EditText>(R.id.wifi_password).setText("password123")
        wait.findViewById<CircleCheckBox>(R.id.checkbox).isChecked = true
        click(wait, R.id.done)
        // Recorded with sending, so the sender stops when the test ends.
        sending(ConfigNetActivity::class.java, AppDriver.nextStarted()!!)
        assertEquals(MainActivity::class.java.name, nextScreen().component!!.className)
        assertEquals("HomeWifi" to "password123", speaker.ssid to speaker.password)
        assertEquals(listOf(speaker.deviceId), cloud.speakers["13800001204"]!!.map { it.getString("device_id") })
    }

    @Test
    fun smartConfigSpeakerAskingToVerifyOpensItsPage() {
        signIn("13800001208")
        // This speaker answers asking for verification, so a page opens instead of the main
        // screen.
        val speaker = speaker("client-smartconfig").apply { answer = "verify" }.startListening()
        val config = sending(ConfigNetActivity::class.java, Intent(app, ConfigNetActivity::class.java)
            .putExtra("wifi", "HomeWifi").putExtra("password", "password123").putExtra("product", product("client-smartconfig")))
        val page = nextScreen()
        assertTrue(page.getStringExtra("url")!!.startsWith("${cloud.url}/h5/bind?user_code="))
        // Result 1 from the page leads the config screen to the main screen.
        shadowOf(config).receiveResult(page, 1, null)
        assertEquals(MainActivity::class.java.name, AppDriver.nextStarted()!!.component!!.className)
        assertEquals("HomeWifi", speaker.ssid)
    }

    @Test
    fun soundWaveCarriesTheWifiAndThePageOpensWithTheSpokenCode() {
        signIn("13800001205")
        val speaker = speaker("client-sound").startHearing()
        val wait = start(WaitSoundConfigActivity::class.java, product("client-sound"))
        // The searching screen keeps playing until destroyed, so it is recorded as a sender.
        heardAndPageOpens(speaker, searchingFrom(wait).also { senders.add(it) }.get())
    }

    /** The speaker heard the Wi-Fi and spoke its code; typed in, the binding page opens with it. */
    private fun heardAndPageOpens(speaker: NetSpeaker, searching: SearchingDeviceActivity) {
        val code = AppDriver.await("the speaker's code") { speaker.spoken }
        assertEquals("HomeWifi" to "password123", speaker.ssid to speaker.password)
        searching.findViewById<CircleCheckBox>(R.id.checkbox).isChecked = true
        click(searching, R.id.done)
        val input = AppDriver.open(InputCodeActivity::class.java)
        val digits = editText(input.findViewById(R.id.pin_view))
        // The digits are set one at a time, in order.
        code.forEach { digits.setText(it.toString()) }
        click(input, R.id.submit)
        val page = AppDriver.open(SDKWebViewActivity::class.java)
        val url = shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.toUri()
        // The binding page opens at this path, with the spoken code and "sound" as the source.
        assertEquals("/h5/bind-device", url.path)
        assertEquals(code to "sound", url.getQueryParameter("code") to url.getQueryParameter("from"))
    }

    @Test
    fun soundWaveNotHeardTwiceConnectsTheSpeakerOverBluetoothAndPlaysAgain() {
        signIn("13800001210")
        val product = product("client-sound")
        // This speaker is found over Bluetooth by the product's A2DP name prefix, not by a
        // hotspot.
        val speaker = NetSpeaker("client-sound", a2dpPrefix = product.a2dp!!.prefix).also { speakers.add(it) }.startBluetooth()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val first = searchingFrom(start(WaitSoundConfigActivity::class.java, product))
        // The first "not heard" tap sends the user back to the wizard's first step.
        click(first.get(), R.id.not_hear_device_tts)
        // The wizard from its first step: CLEAR_TOP ends the screens above it.
        val wait = AppDriver.open(WaitSoundConfigActivity::class.java)
        // Plays the CLEAR_TOP end of the first searching screen.
        first.pause().stop().destroy()
        val second = searchingFrom(wait).also { senders.add(it) }
        val searching = second.get()
        val replay = searching.findViewById<ImageView>(R.id.replay)
        // awaitTime moves the clock until the replay icon's scale reaches 0, the state the second
        // tap is made in.
        AppDriver.awaitTime("the sound wave") { replay.scaleX == 0f }
        click(searching, R.id.not_hear_device_tts)
        // The searching screen goes under the Bluetooth list it started for a result.
        second.pause()
        // Kept so the list's result can later be returned against this request.
        val request = shadowOf(searching).nextStartedActivityForResult.intent
        val list = AppDriver.open(BluetoothListActivity::class.java)
        // Same class as the speaker; the single row asserted below shows the list picks by more
        // than class.
        found("02:1A:11:00:00:0A", "Other-000A", 0x0414)
        found(speaker.bluetoothAddress, speaker.bluetoothName, 0x0414)
        val rows = list.findViewById<RecyclerView>(R.id.bluetooth_list)
        // Measuring and laying out make the RecyclerView bind its rows.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 1000)
        assertEquals(1, rows.adapter!!.itemCount)
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(speaker.bluetoothName, row.findViewById<TextView>(R.id.device_name).text.toString())
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The toast is the app's connected text followed by the speaker's name.
        assertEquals("已连上" + speaker.bluetoothName, AppDriver.toast())
        assertTrue(list.isFinishing)
        // The list's result code goes back to the searching screen before it resumes, as on a
        // device.
        shadowOf(searching).receiveResult(request, shadowOf(list).resultCode, null)
        second.resume()
        heardAndPageOpens(speaker, searching)
    }

    /** From the sound-wave wizard's first screen to the searching screen, playing. */
    private fun searchingFrom(wait: WaitSoundConfigActivity): ActivityController<SearchingDeviceActivity> {
        wait.findViewById<CircleCheckBox>(R.id.checkbox).isChecked = true
        click(wait, R.id.done)
        val network = AppDriver.open(ConnectNetworkActivity::class.java)
        network.findViewById<EditText>(R.id.wifi_password).setText("password123")
        click(network, R.id.next)
        // Returns the controller so callers can pause, resume or destroy the searching screen
        // themselves.
        return Robolectric.buildActivity(SearchingDeviceActivity::class.java, AppDriver.nextStarted()).setup()
    }

    /**
     * Depth first: runCatching turns a failed cast of a plain child, or a group with no EditText,
     * into null, so the search moves on to the next child.
     */
    private fun editText(view: View): EditText =
        view as? EditText ?: (view as ViewGroup).children.firstNotNullOf { runCatching { editText(it) }.getOrNull() }

    @Test
    fun qrCodeOpensItsUserCodePageAndResultOneTheMainScreen() {
        signIn("13800001206")
        val speaker = speaker("client-qr")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val wait = start(WaitDeviceScanActivity::class.java, product("client-qr"))
        wait.findViewById<CircleCheckBox>(R.id.checkbox).isChecked = true
        click(wait, R.id.done)
        val scan = AppDriver.open(ScanActivity::class.java)
        // What the scanner view decodes from the camera: the code on the speaker's screen.
        val text = speaker.qrText()
        // Stands in for the scanner view decoding the camera.
        scan.handleResult(com.google.zxing.Result(text, null, null, BarcodeFormat.QR_CODE))
        val intent = AppDriver.await { AppDriver.nextStarted() }
        val page = AppDriver.open(SDKWebViewActivity::class.java, intent)
        // The page loads the scanned text unchanged.
        assertEquals(text, shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
        // Result 1 from the page takes the scan screen to the main screen.
        shadowOf(scan).receiveResult(intent, 1, null)
        assertEquals(MainActivity::class.java.name, AppDriver.nextStarted()!!.component!!.className)
    }

    @Test
    fun qrCodeWithNoDeviceIdAfterItsAnchorOpensItsPage() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Needs no sign-in: only the scan screen's handling of the text is checked.
        val scan = start(ScanActivity::class.java, product("client-qr"))
        // A user-code link with an anchor after it and no device id.
        val text = "${cloud.url}/h5/bind?user_code=A1B2#top"
        scan.handleResult(com.google.zxing.Result(text, null, null, BarcodeFormat.QR_CODE))
        assertEquals(text, AppDriver.nextStarted()!!.getStringExtra("url"))
    }

    @Test
    fun bluetoothPairingHandsTheChosenSpeakerToTheSetup() {
        signIn("13800001207")
        val speaker = speaker("client-smartconfig").startListening()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val config = Robolectric.buildActivity(BluetoothConfigActivity::class.java).setup().get()
        // A device of another class, found before the speaker.
        found("02:1A:11:00:00:09", "Phone", 0x020C)
        found(speaker.bluetoothAddress, speaker.bluetoothName, 0x0414)
        val list = config.findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        // Audio devices first.
        assertEquals(speaker.bluetoothAddress, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.device_address).text)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val wait = AppDriver.open(WaitDeviceSmartConfigActivity::class.java)
        wait.findViewById<CircleCheckBox>(R.id.checkbox).isChecked = true
        click(wait, R.id.done)
        val send = sending(SendAddressActivity::class.java, AppDriver.nextStarted()!!)
        // The pairing screen got through to the speaker, which reports its own address as paired.
        assertEquals(speaker.bluetoothAddress, AppDriver.await("pairing") { speaker.pairedWith })
        // The user confirms the connection succeeded.
        send.findViewById<CircleCheckBox>(R.id.connect_success).isChecked = true
        click(send, R.id.done)
        assertEquals(MainActivity::class.java.name, AppDriver.nextStarted()!!.component!!.className)
    }

    /** Discovery finds a device of the class given (the system's broadcast). */
    private fun found(address: String, name: String, deviceClass: Int) {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
        shadowOf(device).setName(name)
        // BluetoothClass is made from a parcel holding just the class int; rewinding to 0 makes
        // createFromParcel read back the int just written.
        val parcel = Parcel.obtain().apply { writeInt(deviceClass); setDataPosition(0) }
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel))
        // The ACTION_FOUND broadcast the system sends during discovery, idled so the receivers
        // run.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun wifiListWaitsForLocationThenHandsThePickedNetworkBack() {
        signIn("13800001209")
        // Fine location denied, so the list screen opens with its dialog.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val input = start(InputWifiMessageActivity::class.java, product("client-ap"))
        click(input, R.id.wifi_list)
        val controller = Robolectric.buildActivity(WifiListActivity::class.java, AppDriver.nextStarted()).setup()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Back from granting, the resume closes the dialog.
        controller.pause().resume()
        assertFalse(dialog.isShowing)
        // "Weak" at -90 and "Office" at -40: sorted strongest first, "Office" takes row 0.
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("Weak", "02:1a:11:00:00:04", "[ESS]", -90, 2412),
            ShadowScanResult.newInstance("Office", "02:1a:11:00:00:05", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
        ))
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        val list = controller.get().findViewById<RecyclerView>(R.id.wifi_list)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)
        // A row is as tall as its network's name and icons, so both networks show.
        assertNotNull(list.findViewHolderForAdapterPosition(1))
        // The strongest first.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Picking a row finishes the list with its result.
        assertTrue(controller.get().isFinishing)
        // The list's result code and intent are returned against the request the input screen
        // made.
        shadowOf(input).receiveResult(shadowOf(input).nextStartedActivityForResult.intent,
            shadowOf(controller.get()).resultCode, shadowOf(controller.get()).resultIntent)
        assertEquals("Office", input.findViewById<EditText>(R.id.wifi_name).text.toString())
    }

    @Test
    fun wifiListShowsEachNetworkOnceAfterAnotherScan() {
        // No sign-in; only the list screen runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val list = Robolectric.buildActivity(WifiListActivity::class.java).setup().get()
        shadowOf(wifi).setScanResults(listOf(ShadowScanResult.newInstance("Office", "02:1a:11:00:00:05", "[WPA2-PSK-CCMP][ESS]", -40, 2412)))
        // The system scans by itself too: each broadcast hands over the whole latest result set.
        repeat(2) { app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) }
        shadowOf(Looper.getMainLooper()).idle()
        // One row, not two: the second set replaced the first.
        assertEquals(1, list.findViewById<RecyclerView>(R.id.wifi_list).adapter!!.itemCount)
    }
}
