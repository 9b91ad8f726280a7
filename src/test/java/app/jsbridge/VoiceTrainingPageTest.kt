package app.jsbridge

import android.Manifest
import android.content.DialogInterface
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.codec.HexUtils
import app.codec.SignUtils
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.heard
import com.iflytek.home.app.AppDriver.send
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.Microphone
import com.iflytek.home.app.R
import com.iflytek.home.app.webview.SDKWebViewActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/**
 * The voice-training page as a new user reaches it from the app's start: a page of the account
 * tab asks for it with recordPermission, the app opens it under a new tag, and the test plays the
 * training page through the bridge the training library puts there: two recordings from
 * Robolectric's microphone, their uploads to the cloud stand-in, and the end of the page, whose
 * result goes back to the page that asked.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceTrainingPageTest : CloudTest() {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    @Test
    fun theTrainingPageRecordsTwoClipsUploadsThemAndFinishes() {
        val (asking, training) = openTraining("13800000401")
        val (appId, appKey, secret) = listOf(R.string.voice_train_app_id, R.string.voice_train_app_key,
            R.string.voice_train_secret_key).map { app.getString(it) }
        val url = shadowOf(training).lastLoadedUrl
        assertEquals("${cloud.url}/trainh5/#/?appId=${hex(appId)}&platform=${hex("android")}&callback=${hex("0")}", url)
        assertTrue(OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
            .contains("Voice training"))

        val init = call(training, "getInitParam", """{"id":"i1"}""", "notifyInitParam")
        assertEquals(listOf(appId, appKey, "user-1", hex("train-token"), "1"),
            listOf("appId", "appKey", "userId", "token", "trainMode").map { init.getString(it) })

        val clips = (1..2).map { n ->
            ShadowAudioRecord.setSource(Microphone())
            call(training, "startRecord", """{"id":"r$n"}""", "notifyRecordBegin")
            Thread.sleep(800)
            File(HexUtils.decodeHex(call(training, "stopRecord", """{"id":"r$n"}""", "notifyRecordEnd").getString("filePath")))
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clips[0].path)), ShadowMediaPlayer.MediaInfo(500, 0))
        call(training, "playAudio", """{"id":"p1","filePath":"${hex(clips[0].path)}"}""", "notifyPlayBegin")

        clips.forEachIndexed { n, clip ->
            val wav = clip.readBytes()
            assertEquals("RIFF", String(wav, 0, 4))
            assertArrayEquals(Microphone.bytes(6400), wav.copyOfRange(44, 44 + 6400))
            val sent = call(training, "uploadFile",
                """{"id":"u$n","token":"${hex("train-token")}","filePath":"${hex(clip.path)}","compressCode":"0"}""",
                "notifyUploadSuccess")
            val upload = cloud.requests.last { it.path == "/api/train/uploadfile/wav" }
            assertArrayEquals(wav, upload.body.readByteArray())
            assertEquals(listOf("appid=$appId;portal=android", "train-token", SignUtils.computeSign(secret, upload.getHeader("X-Cur-Time")!!.toLong(), wav)),
                listOf("X-App-Info", "X-Token", "X-Sign").map { upload.getHeader(it) })
            assertTrue(HexUtils.decodeHex(sent.getString("fileUrl")).startsWith("${cloud.url}/train/audio/"))
        }

        call(training, "trainFinish", """{"id":"f1","taskIds":[]}""", null)
        assertFalse(clips.any { it.exists() })
        call(training, "pageFinish", "{}", null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue((training.context as SDKWebViewActivity).isFinishing)
        assertEquals("""window.IFlyHomeJs && IFlyHomeJs.onCallback("cb-1", "{\"status\":1}")""",
            shadowOf(asking).lastEvaluatedJavascript)
    }

    @Test
    fun theMicrophoneIsAskedForACallWithoutItsIdIsRefusedAndClosingThePageEndsTheRecording() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val (asking, _) = openTraining("13800000402", opens = false)
        AppDriver.await("the permission dialog") { ShadowAlertDialog.getLatestAlertDialog() }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val activity = asking.context as SDKWebViewActivity
        assertTrue(Manifest.permission.RECORD_AUDIO in AppDriver.await { shadowOf(activity).lastRequestedPermission }.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        send(asking, "recordPermission", """{"userId":"user-2","token":"train-token","trainMode":"1"}""", "cb-2")
        val page = AppDriver.start(SDKWebViewActivity::class.java)
        val training = page.get().findViewById<WebView>(R.id.web_view)
        val error = call(training, "startRecord", "{}", "notifyRecordError")
        assertEquals(listOf("", "603", "id is empty"), listOf("id", "errorCode", "errorDesc").map { error.getString(it) })

        // the page closes while it records: the recording is cancelled and calls are no longer listened to
        ShadowAudioRecord.setSource(Microphone())
        call(training, "startRecord", """{"id":"r1"}""", "notifyRecordBegin")
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        val listener = telephony.listener
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, telephony.eventFlags)
        // the recorder lets the microphone go no sooner than 500 ms after its start
        Thread.sleep(600)
        page.pause().stop().destroy()
        val cancel = heard(training, "notifyRecordError")
        assertEquals(listOf("r1", "613"), listOf("id", "errorCode").map { cancel.getString(it) })
        assertSame(listener, telephony.listener)
        assertEquals(PhoneStateListener.LISTEN_NONE, telephony.eventFlags)
    }

    /**
     * Signs in, opens the training-plan page of the account tab and asks it for the training page;
     * the asking page and (when the microphone is allowed) the training page.
     */
    private fun openTraining(phone: String, opens: Boolean = true): Pair<WebView, WebView> {
        val main = AppDriver.signIn(cloud, cloud.addUser(phone, "pw"))
        main.findViewById<View>(R.id.item_training_plan).performClick()
        val asking = AppDriver.open(SDKWebViewActivity::class.java).findViewById<WebView>(R.id.web_view)
        send(asking, "recordPermission", """{"userId":"user-1","token":"train-token","trainMode":"1"}""", "cb-1")
        if (!opens) return asking to asking
        return asking to AppDriver.open(SDKWebViewActivity::class.java).findViewById(R.id.web_view)
    }

    /**
     * Calls a method of the object the training page sees, as the page would; the data of the
     * javascript:answer(...) the app then runs in the page, when answer is given.
     */
    private fun call(page: WebView, method: String, data: String, answer: String?): JSONObject {
        val target = shadowOf(page).getJavascriptInterface("ysvp_sdk_js_callback")
        target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
            .apply { isAccessible = true }.invoke(target, data)
        if (answer == null) return JSONObject().also { AppDriver.await { true }.let {} }
        return heard(page, answer)
    }

    /** The data of the first javascript:answer(...) the app runs in the page from now on. */
    private fun heard(page: WebView, answer: String): JSONObject {
        val script = heard(page) { s -> s.any { it.startsWith("javascript:$answer(") } }.first { it.startsWith("javascript:$answer(") }
        return JSONObject(JSONTokener(script.substring("javascript:$answer(".length, script.length - 1)).nextValue() as String)
    }

    private fun hex(text: String) = HexUtils.encodeHex(text)
}
