/*
 * Robolectric tests that drive the SDK's standard login flow against a local CloudServer, which
 * setUp starts and tearDown stops around each test, with IFlyHome initialized after the server is
 * up. Both callback objects append short strings to one events list, so each test checks which
 * callbacks came and in what order. signIn plays the web page's part: it registers a WebView under
 * the tag the SDK passed to openNewPage and posts the phone and password to the server together
 * with the page's own query parameters. It then hands the server's redirect back through the
 * WebView client, where the SDK trades the code for a token.
 */
package com.iflytek.home.sdk

import android.app.Application
import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.iflytek.home.sdk.callback.IFlyHomeCallback
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.CloudServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IFlyHomeLoginTest {
    private lateinit var cloud: CloudServer
    private val app: Application = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        cloud = CloudServer().start()
        IFlyHome.init(app, "app-key", IFlyHome.LoginWay.STANDARD, "wx-id")
    }

    @After
    fun tearDown() = cloud.stop()

    private val loginCallback = object : IFlyHomeLoginCallback {
        override fun onLoginSuccess() { events += "success" }
        override fun onLoginFailed(statusCode: Int, throwable: Throwable?) { events += "failed $statusCode" }
        override fun openNewPage(url: String): Boolean { events += "open $url"; return true }
    }

    private val pageCallback = object : IFlyHomeCallback() {
        override fun closePage() { events += "close" }
        override fun openNewPage(tag: String, params: String?) {}
        override fun updateHeaderColor(color: String) {}
        override fun updateTitle(title: String) {}
    }

    /** Opens the login page and plays the page's part: the user signs in, the page redirects. */
    private fun signIn(phone: String, password: String): String? {
        IFlyHome.openLogin(loginCallback)
        // single() also asserts that openNewPage was the only callback so far; the string it
        // received, minus the "open " prefix, serves as the page tag.
        val tag = events.single().removePrefix("open ")
        val webView = WebView(app)
        // register answers with the tag it linked the WebView to; it has to be the same tag for
        // the page to belong to this login.
        assertEquals(tag, IFlyHome.register(webView, pageCallback, tag))
        // The authorize page the SDK loaded into the WebView carries the client_id, redirect_uri
        // and code_challenge that the login form must echo back.
        val page = shadowOf(webView).lastLoadedUrl.toHttpUrl()
        assertTrue(page.toString().startsWith("${cloud.url}/oauth/authorize"))
        val form = FormBody.Builder().add("phone", phone).add("password", password)
        listOf("client_id", "redirect_uri", "code_challenge").forEach { form.add(it, page.queryParameter(it)!!) }
        // Redirects are not followed, so the Location header of the login answer stays readable.
        val client = OkHttpClient.Builder().followRedirects(false).build()
        val location = client.newCall(Request.Builder().url("${cloud.url}/oauth/login").post(form.build()).build())
            .execute().use { it.header("Location") } ?: return null
        // The WebView client has to claim the redirect by returning true; that is the path on
        // which the SDK takes the code from the URL.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, location))
        awaitEvents(2)
        return tag
    }

    /** Retrofit answers on its own thread and posts to the main looper. */
    private fun awaitEvents(count: Int) {
        // Up to 200 rounds 20 ms apart, about 4 s; idle runs the callbacks posted to the main
        // looper on the test thread, and a timeout just returns and leaves the failure to the
        // caller's assertions.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (events.size >= count) return
            Thread.sleep(20)
        }
    }

    @Test
    fun loginPageTradesTheCodeForTheStoredToken() {
        signIn("13800000000", "123456")
        // drop(1) removes the "open" event recorded by signIn.
        assertEquals(listOf("success", "close"), events.drop(1))
        assertTrue(IFlyHome.isLogin())
        val token = PreferenceManager.getDefaultSharedPreferences(app).getString("accessToken", null)
        // CloudServer maps each token it issued to the phone number it was issued for, so this
        // proves the stored token is the one granted to this user.
        assertEquals("13800000000", cloud.tokens[token])
    }

    @Test
    fun codeWithAnotherVerifierIsRefused() {
        IFlyHome.openLogin(loginCallback)
        val tag = events.single().removePrefix("open ")
        IFlyHome.register(WebView(app), pageCallback, tag)
        // A code granted for a challenge other than the one this login sent, so exchanging it with
        // this login's verifier has to be refused.
        cloud.codes["stolen"] = CloudServer.Grant("app-key", "other-challenge", "13800000000")
        // The redirect URL is handed to authorize directly, with no page in between.
        IFlyHome.authorize(tag, "sdkapp://authorize?code=stolen")
        awaitEvents(2)
        assertEquals("failed 0", events.last())
        assertFalse(IFlyHome.isLogin())
    }
}
