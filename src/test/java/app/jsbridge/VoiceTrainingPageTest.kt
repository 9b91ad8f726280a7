package app.jsbridge

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Environment
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.LinearLayout
import app.SdkConfig
import app.codec.HexUtils
import app.codec.SignUtils
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.IFlyHomeCallback
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment
import standin.CloudServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The voice-training page as the app opens it: a page asks for it with recordPermission, the app
 * registers a new WebView under the tag it is given, and the test plays the training page's part
 * through the bridge it finds there: one recording from Robolectric's microphone, its upload to
 * the cloud stand-in, and the end of the page, whose result goes back to the page that asked.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceTrainingPageTest {
    private lateinit var cloud: CloudServer
    private val app: Application = RuntimeEnvironment.getApplication()
    private val seen = CopyOnWriteArrayList<String>()
    private val opened = CopyOnWriteArrayList<String>()

    private val callback = object : IFlyHomeCallback() {
        override fun closePage() { seen += "closePage" }
        override fun openNewPage(tag: String, params: String?) { opened += tag }
        override fun updateHeaderColor(color: String) {}
        override fun updateTitle(title: String) {}
    }

    @Before
    fun setUp() {
        cloud = CloudServer().start()
        IFlyHome.init(app, "app-key", IFlyHome.LoginWay.STANDARD, "wx-id")
        SdkConfig.init(app, "train-app", "train-key", "train-secret")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val tone = Tone()
        ShadowAudioRecord.setSourceProvider { tone }
    }

    @After
    fun tearDown() {
        ShadowAudioRecord.clearSource()
        cloud.stop()
    }

    @Test
    fun recordingUploadedAndPageFinishedReachTheCloudAndTheAskingPage() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pages = LinearLayout(activity).also { activity.setContentView(it) }
        val home = page(pages)
        IFlyHome.register(home, callback)
        call(home, "IFlyHomeBridge", "callHandler", "recordPermission",
            """{"userId":"user-1","token":"train-token","trainMode":"1"}""", "cb-1")
        idle()
        val training = page(pages)
        IFlyHome.register(training, callback, opened.single())
        assertEquals("${cloud.url}/trainh5/#/?appId=${hex("train-app")}&platform=${hex("android")}&callback=${hex("0")}",
            seen.last())

        call(training, "ysvp_sdk_js_callback", "getInitParam", """{"id":"i1"}""")
        val init = await("notifyInitParam")
        assertEquals(listOf("train-app", "train-key", "user-1", hex("train-token"), "1"),
            listOf("appId", "appKey", "userId", "token", "trainMode").map { init.getString(it) })

        call(training, "ysvp_sdk_js_callback", "startRecord", """{"id":"r1"}""")
        await("notifyRecordBegin")
        Thread.sleep(800)
        call(training, "ysvp_sdk_js_callback", "stopRecord", """{"id":"r1"}""")
        val path = HexUtils.decodeHex(await("notifyRecordEnd").getString("filePath"))
        val wav = File(path).readBytes()
        assertEquals("RIFF", String(wav, 0, 4))
        assertTrue("recorded ${wav.size}", wav.size >= 44 + 6400)
        assertArrayEquals(Tone.bytes(6400), wav.copyOfRange(44, 44 + 6400))

        call(training, "ysvp_sdk_js_callback", "uploadFile",
            """{"id":"u1","token":"${hex("train-token")}","filePath":"${hex(path)}","compressCode":"0"}""")
        val url = HexUtils.decodeHex(await("notifyUploadSuccess").getString("fileUrl"))
        val upload = cloud.requests.single { it.path == "/api/train/uploadfile/wav" }
        val body = upload.body.readByteArray()
        assertArrayEquals(wav, body)
        assertEquals("appid=train-app;portal=android", upload.getHeader("X-App-Info"))
        assertEquals("train-token", upload.getHeader("X-Token"))
        assertEquals(SignUtils.computeSign("train-secret", upload.getHeader("X-Cur-Time")!!.toLong(), body),
            upload.getHeader("X-Sign"))
        assertTrue(url, url.startsWith("${cloud.url}/train/audio/") && url.endsWith(".wav"))

        call(training, "ysvp_sdk_js_callback", "pageFinish", "{}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(seen.contains("closePage"))
        assertEquals("window.IFlyHomeJs && IFlyHomeJs.onCallback(\"cb-1\", \"{\\\"status\\\":1}\")", seen.last())
    }

    /** A WebView shown in the activity (so its posts run) that notes what it loads and runs. */
    private fun page(parent: LinearLayout): WebView = object : WebView(parent.context) {
        override fun loadUrl(url: String) {
            seen += url
            super.loadUrl(url)
        }

        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            seen += script
            super.evaluateJavascript(script, resultCallback)
        }
    }.also { parent.addView(it) }

    /** Calls a method of the object the page sees under name, as the WebView would. */
    private fun call(webView: WebView, name: String, method: String, vararg args: String) {
        val target = shadowOf(webView).getJavascriptInterface(name)
        target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(JavascriptInterface::class.java) }
            .apply { isAccessible = true }.invoke(target, *args)
    }

    /** The argument of the first javascript:function("...") the app ran. */
    private fun await(function: String): JSONObject {
        repeat(400) {
            idle()
            seen.firstOrNull { it.startsWith("javascript:$function(") }?.let {
                return JSONObject(JSONTokener(it.substring("javascript:$function(".length, it.length - 1)).nextValue() as String)
            }
            Thread.sleep(20)
        }
        throw AssertionError("no $function in $seen")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun hex(text: String) = HexUtils.encodeHex(text)

    /** 16 kHz mono PCM16 at its real pace: byte n is n % 251 + 1. */
    private class Tone : ShadowAudioRecord.AudioRecordSource {
        private var start = 0L
        private var position = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (start == 0L) start = System.nanoTime()
            val wait = start + (position + sizeInBytes) * 1_000_000L / 32 - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (wait % 1_000_000L).toInt())
            for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = ((position + i) % 251 + 1).toByte()
            position += sizeInBytes
            return sizeInBytes
        }

        companion object {
            fun bytes(count: Int) = ByteArray(count) { (it % 251 + 1).toByte() }
        }
    }
}
