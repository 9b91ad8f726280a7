/*
 * Tests the sign-in path: SplashActivity, its privacy dialog, the SDKWebViewActivity login page
 * and the token exchange with the test cloud. It also covers how later starts branch on the stored
 * "privacy", "appVersion" and "accessToken" preferences. loginPage builds a fresh splash, agrees
 * on the privacy dialog and opens the login activity that agreement started. Most other tests get
 * the whole path from AppDriver.signIn. Where the next activity is expected only after time
 * passes, the tests advance the main looper with idleFor before opening it.
 */
package com.iflytek.home.app.main

import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.WebView
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.sdk.IFlyHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SignInTest : CloudTest() {
    /** Starts the app as a new user and agrees to the privacy page; the login page. */
    private fun loginPage(): SDKWebViewActivity {
        // setup() runs the activity through create, start and resume, so the privacy dialog is
        // already queued; the !! fails the test if it never appears.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        AppDriver.click(AppDriver.dialog(splash, "privacy")!!, R.id.agree)
        return AppDriver.open(SDKWebViewActivity::class.java)
    }

    @Test
    fun signInOnTheLoginPageOpensTheMainScreen() {
        val main = AppDriver.signIn(cloud)
        assertTrue(IFlyHome.isLogin())
        val token = PreferenceManager.getDefaultSharedPreferences(main).getString("accessToken", null)
        // AppDriver.signIn(cloud) without a phone signs in 13800000000, and the stored token must
        // map to that user at the cloud.
        assertEquals("13800000000", cloud.tokens[token])
        // One fragment per tab; MainScreenTest clicks the same five.
        assertEquals(5, main.supportFragmentManager.fragments.size)
    }

    @Test
    fun wrongPasswordOrCodeLeavesTheLoginPageSignedOut() {
        val login = loginPage()
        val page = login.findViewById<WebView>(R.id.web_view)
        // The stand-in answers a wrong password with its error and no redirect; the page shows it.
        assertNull(AppDriver.postLogin(cloud, page, "13800000000", "wrong"))
        // false means the WebView keeps handling the login page itself.
        assertFalse(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "${cloud.url}/oauth/login"))
        // A code the stand-in never gave is refused at the token exchange.
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "sdkapp://authorize?code=forged"))
        AppDriver.await("token exchange") { cloud.requests.any { it.path == "/oauth/token" } }
        // A second of looper time lets the refused exchange's answer be handled before the
        // signed-out checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(IFlyHome.isLogin())
        assertFalse(login.isFinishing)
        // Null means the failed exchange started no activity.
        assertNull(AppDriver.nextStarted())
    }

    @Test
    fun nextStartWhileSignedInGoesStraightToTheMainScreen() {
        AppDriver.signIn(cloud)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Sign-in already stored consent, so no privacy dialog is shown.
        assertNull(AppDriver.dialog(splash, "privacy"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        AppDriver.open(MainActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun anOlderStoredVersionShowsTheNewPrivacyPageFirst() {
        val main = AppDriver.signIn(cloud)
        // 2.5.0 is older than the app's 2.6.1, shown in AboutTest, so consent must be given again.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("appVersion", "2.5.0").commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val privacy = AppDriver.dialog(splash, "privacy")
        assertNotNull(privacy)
        AppDriver.click(privacy!!, R.id.agree)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        AppDriver.open(MainActivity::class.java)
    }

    @Test
    fun agreeingToThePrivacyPageWhileSignedInOpensTheMainScreen() {
        val main = AppDriver.signIn(cloud)
        // Consent kept by no earlier version: the new privacy page, refused twice, leads to the first one.
        PreferenceManager.getDefaultSharedPreferences(main).edit().remove("privacy").remove("appVersion").commit()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Disagreeing on "privacy" opens the "agree" dialog; disagreeing there brings "privacy"
        // back, where agreeing goes on.
        AppDriver.click(AppDriver.dialog(splash, "privacy")!!, R.id.disagree)
        AppDriver.click(AppDriver.dialog(splash, "agree")!!, R.id.disagree)
        AppDriver.click(AppDriver.dialog(splash, "privacy")!!, R.id.agree)
        AppDriver.open(MainActivity::class.java)
        assertTrue(splash.isFinishing)
    }
}
