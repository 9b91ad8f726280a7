/*
 * Opens SDK web pages from the account tab of a newly signed-in app and drives the JavaScript
 * bridge in both directions. send calls a bridge method on a page's WebView, heard collects the
 * scripts the app evaluates back into it, and data pulls the payload out of such a script. Each
 * test signs in with its own phone number through startPage or openPage. It then checks the
 * toolbar, started intents, the IFlyHome singleton's token, callback map and recorder, and
 * requests recorded by the test cloud. The recording test installs a Microphone source on
 * ShadowAudioRecord and clears it at the end.
 */
package com.iflytek.home.app.webview

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.heard
import com.iflytek.home.app.AppDriver.send
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.Microphone
import com.iflytek.home.app.R
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.AuthResultCallback
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import standin.Trade
import java.io.ByteArrayOutputStream

/** The SDK's pages, opened from the account tab of the signed-in app, played through the bridge. */
@RunWith(RobolectricTestRunner::class)
class PageBridgeTest : CloudTest() {
    @Test
    fun aPageRetitlesItselfOpensPagesAndClosesItself() {
        val alarms = openPage(R.id.item_my_alarms, "13800000141")
        val page = alarms.findViewById<WebView>(R.id.web_view)
        assertEquals("${cloud.url}/h5/clocks", shadowOf(page).lastLoadedUrl)
        // updateTitle and updateHeaderColor are sent without a callback id; only openExternal
        // carries one ("x1").
        send(page, "updateTitle", "Alarms")
        send(page, "updateHeaderColor", "#336699")
        send(page, "openExternal", """{"url":"https://docs.example/help"}""", "x1")
        // Only openExternal asked for a callback, so exactly one non-empty script is heard, and
        // its data is an empty object.
        assertEquals("{}", data(heard(page) { it.isNotEmpty() }.single()))
        val toolbar = alarms.findViewById<ViewGroup>(R.id.toolbar)
        // The title is found by scanning the toolbar's children for a TextView with that text.
        assertTrue((0 until toolbar.childCount).any { (toolbar.getChildAt(it) as? TextView)?.text == "Alarms" })
        assertEquals(Color.parseColor("#336699"), (toolbar.background as ColorDrawable).color)
        // The external url leaves the app inside a chooser whose wrapped intent carries it as
        // data.
        val chooser = AppDriver.nextStarted()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("https://docs.example/help", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)

        // With sendToken true, the new page loads with an Authorization header built from
        // IFlyHome.token.
        send(page, "openUrl", """{"url":"${cloud.url}/h5/alarm-new","sendToken":true}""")
        val nextActivity = AppDriver.open(SDKWebViewActivity::class.java)
        val next = nextActivity.findViewById<WebView>(R.id.web_view)
        assertEquals("${cloud.url}/h5/alarm-new", shadowOf(next).lastLoadedUrl)
        assertEquals("Bearer ${IFlyHome.token}", shadowOf(next).lastAdditionalHttpHeaders["Authorization"])
        // Each page activity's fragment has its own webViewTag.
        assertNotEquals(tagOf(alarms), tagOf(nextActivity))
        // Sent to the first page, so it is the alarms page that must finish.
        send(page, "closePage", "{}")
        AppDriver.await("the page closed") { alarms.isFinishing }
    }

    @Test
    fun aHeaderColorWithoutItsHashLeavesThePageAsItWas() {
        val alarms = openPage(R.id.item_my_alarms, "13800000145")
        val toolbar = alarms.findViewById<ViewGroup>(R.id.toolbar)
        val before = toolbar.background
        send(alarms.findViewById(R.id.web_view), "updateHeaderColor", "336699")
        // Runs every queued main-looper task, so any posted toolbar change would already have
        // happened before the check.
        shadowOf(Looper.getMainLooper()).idle()
        // The very same drawable instance must remain, not just an equal colour.
        assertSame(before, toolbar.background)
        assertFalse(alarms.isFinishing)
    }

    @Test
    fun aPageReportsItsAuthorisationAndOpensTheLogin() {
        val page = openPage(R.id.item_content_account, "13800000142").findViewById<WebView>(R.id.web_view)
        val outcomes = mutableListOf<String>()
        // Keyed by this WebView, so authSuccess and authFailed on this page reach it; the failure
        // passes its JSON argument through unchanged.
        IFlyHome.authResultCallbackMap[page] = object : AuthResultCallback {
            override fun onSuccess() { outcomes += "success" }
            override fun onFailed(data: String) { outcomes += data }
        }
        send(page, "authSuccess", "{}")
        send(page, "authFailed", """{"code":10003}""")
        send(page, "openLogin", "{}")
        val login = AppDriver.open(SDKWebViewActivity::class.java)
        assertEquals(listOf("success", """{"code":10003}"""), outcomes)
        val loginPage = login.findViewById<WebView>(R.id.web_view)
        send(loginPage, "loginResult", """{"type":0}""")
        AppDriver.await { true }
        // A loginResult of type 0 alone does not close the login page.
        assertFalse(login.isFinishing)
        val redirect = AppDriver.postLogin(cloud, loginPage, "13800000142", "pw")!!
        // Feeding the redirect from postLogin to the page's WebViewClient is what finishes the
        // login page.
        shadowOf(loginPage).webViewClient.shouldOverrideUrlLoading(loginPage, redirect)
        AppDriver.await("the login page closed") { login.isFinishing }
    }

    @Test
    fun aPageAsksForTheMicrophoneRecordsAndGetsTheData() {
        val controller = startPage(R.id.item_content_account, "13800000143")
        val account = controller.get()
        val page = account.findViewById<WebView>(R.id.web_view)
        send(page, "startRecord", "{}", "r0")
        // RECORD_AUDIO is not granted yet, so startRecord answers status 0.
        assertEquals("""{"status":0}""", data(heard(page) { it.isNotEmpty() }.single()))
        send(page, "recordSyncPermission", "{}")
        // recordSyncPermission first shows a dialog, and confirming it leads to a runtime request
        // that includes RECORD_AUDIO.
        AppDriver.await("the permission dialog") { ShadowAlertDialog.getLatestAlertDialog() }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(Manifest.permission.RECORD_AUDIO in AppDriver.await { shadowOf(account).lastRequestedPermission }.requestedPermissions)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Microphone feeds a known byte sequence that the recorded data is compared against.
        ShadowAudioRecord.setSource(Microphone())
        send(page, "startRecord", "{}", "r1")
        assertEquals("""{"status":1}""", data(heard(page) { it.isNotEmpty() }.single()))
        // Lets the recorder run long enough to deliver data before stopping.
        Thread.sleep(600)
        send(page, "stopRecord", "{}", "r2")
        // Waits until the reply to "r2" arrives; the recordData messages delivered up to then are
        // in the same list.
        val heard = heard(page) { s -> s.any { "\"r2\"" in it } }
        assertEquals("""{"status":1}""", data(heard.single { "\"r2\"" in it }))
        val recorded = ByteArrayOutputStream()
        // Each onMessage script must be of type recordData, and its Base64 data is decoded and
        // appended in arrival order.
        heard.filter { "onMessage" in it }.map { JSONObject(data(it)) }.forEach {
            assertEquals("recordData", it.getString("type"))
            recorded.write(Base64.decode(it.getString("data"), Base64.DEFAULT))
        }
        assertTrue("recorded ${recorded.size()}", recorded.size() >= 6400)
        // The joined data must equal Microphone's sequence of the same length, so no chunk was
        // lost, reordered or repeated.
        assertArrayEquals(Microphone.bytes(recorded.size()), recorded.toByteArray())

        // the page closes while it records: the microphone is let go
        send(page, "startRecord", "{}", "r3")
        val recorder = AppDriver.await { IFlyHome.recorder?.takeIf { it.isRecording } }
        // the recorder lets the microphone go no sooner than 500 ms after its start
        Thread.sleep(600)
        // Takes the activity through pause, stop and destroy while recording; the recorder must
        // have stopped and the SDK must hold no recorder afterwards.
        controller.pause().stop().destroy()
        assertFalse(recorder.isRecording)
        assertNull(IFlyHome.recorder)
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun aPagePaysForTheSpeakerItNamesAndTheTradeStaysUnpaid() {
        val phone = cloud.addUser("13800000144", "pw")
        cloud.bindSpeaker(phone, "speaker-144", "client-qr")
        val page = openPage(R.id.item_content_account, phone).findViewById<WebView>(R.id.web_view)
        // The single Trade area among the cloud's areas; its trades map is keyed by trade_no.
        val trades = cloud.areas.filterIsInstance<Trade>().single().trades
        send(page, "pay", pay("T0", "wxpay"))
        AppDriver.await { true }
        // A pay sent from the account page itself never reaches the trade endpoint.
        assertTrue(cloud.requests.none { it.path == "/web/trade/pay" })

        send(page, "openUrl", """{"url":"${cloud.url}/h5/pay?id=speaker-144"}""")
        val payPage = AppDriver.open(SDKWebViewActivity::class.java).findViewById<WebView>(R.id.web_view)
        send(payPage, "pay", pay("T1", "wxpay"))
        // Only T2 carries a callback id.
        send(payPage, "pay", pay("T2", "alipay"), "p2")
        AppDriver.await("the trades") { trades["T1"]?.let { trades["T2"] } }
        // The trade records the channel, the speaker named in the page url, and the state unpaid.
        assertEquals(listOf("wxpay", "speaker-144", "unpaid"), listOf("pay_channel", "device_id", "state").map { trades["T1"]!!.get(it) })
        assertEquals("alipay", trades["T2"]!!.get("pay_channel"))
        // Only the last evaluated script is checked for an onCallback.
        assertFalse("onCallback" in shadowOf(payPage).lastEvaluatedJavascript.orEmpty())
    }

    /** Signs in as a new user and opens the page of the account tab's row given; its controller. */
    private fun startPage(row: Int, phone: String): ActivityController<SDKWebViewActivity> {
        val main = AppDriver.signIn(cloud, cloud.addUser(phone, "pw"))
        main.findViewById<View>(row).performClick()
        // Returns the controller of the page activity the row click started.
        return AppDriver.start(SDKWebViewActivity::class.java)
    }

    private fun openPage(row: Int, phone: String) = startPage(row, phone).get()

    /**
     * single throws unless the activity holds exactly one SDKWebViewFragment.
     */
    private fun tagOf(page: SDKWebViewActivity) =
        page.supportFragmentManager.fragments.filterIsInstance<SDKWebViewFragment>().single().webViewTag

    private fun pay(tradeNo: String, channel: String) = """{"trade_data":{"trade_no":"$tradeNo"},"pay_channel":"$channel"}"""

    /** The data a script handed to IFlyHomeJs.onCallback(id, data) or onMessage(data). */
    private fun data(script: String): String = JSONTokener(script.substringAfter("(")).run {
        // Reads the first JSON string after the opening parenthesis. That is the id for
        // onCallback(id, data), or the data for onMessage(data).
        val first = nextValue() as String
        // A comma means a second argument, which is the data. For example, onCallback("x1", "{}")
        // yields "{}". Both values must be JSON strings or the cast fails.
        if (nextClean() == ',') nextValue() as String else first
    }
}
