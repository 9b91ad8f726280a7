/*
 * Checks the privacy dialog that SplashActivity shows on a start with no stored consent: the local
 * page it loads, its JavaScript link bridge, agreeing, and the loop after refusing twice. JUnit
 * makes a new test instance for each test, so each test gets a fresh splash from the field
 * initializer. The dialog and click helpers idle the main looper, so fragment transactions and
 * posted work finish before a dialog is looked up by tag or clicked.
 */
package com.iflytek.home.app.main

import android.os.Looper
import android.preference.PreferenceManager
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.view.AgreeDialog
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.PrivacyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest : CloudTest() {
    private val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    private fun dialog(tag: String): DialogFragment? {
        shadowOf(Looper.getMainLooper()).idle()
        // Null when no fragment has the tag; the nullable cast lets tests assert absence.
        return splash.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    }

    private fun click(dialog: DialogFragment?, id: Int) {
        // The !! fails the test when the dialog is missing.
        dialog!!.requireView().findViewById<TextView>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loggedOutStartShowsThePrivacyPage() {
        val privacy = dialog("privacy") as PrivacyDialog
        val webView = privacy.requireView().findViewById<WebView>(R.id.webView)
        assertEquals("file:///android_asset/privacy.html", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun privacyPageLinkOpensInTheAppsWebPage() {
        val privacy = dialog("privacy") as PrivacyDialog
        val webView = privacy.requireView().findViewById<WebView>(R.id.webView)
        // The page's "href" interface is fetched and called directly, standing for a link tap
        // inside the page.
        val href = shadowOf(webView).getJavascriptInterface("href") as PrivacyDialog.HrefInterface
        href.onHrefClick("${cloud.url}/h5/privacy-policy")
        // The popped intent is used to build the web activity, which proves it carries the link's
        // URL.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val page = Robolectric.buildActivity(SDKWebViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("${cloud.url}/h5/privacy-policy", shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun agreeStoresConsentAndOpensTheCloudLoginPage() {
        click(dialog("privacy"), R.id.agree)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("privacy", false))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SDKWebViewActivity::class.java.name, intent.component!!.className)
        // Agreeing both starts the login page and finishes the splash.
        assertTrue(splash.isFinishing)
        val page = Robolectric.buildActivity(SDKWebViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val webView = page.findViewById<WebView>(R.id.web_view)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("${cloud.url}/oauth/authorize?client_id="))
        // Consent starts the push service, which registers at the cloud.
        for (i in 0 until 100) {
            if (cloud.requests.any { it.path == "/push/register" }) return
            Thread.sleep(20)
        }
        throw AssertionError("push service not registered")
    }

    @Test
    fun disagreeTwiceBringsThePrivacyPageBack() {
        val first = dialog("privacy")
        click(first, R.id.disagree)
        val agree = dialog("agree") as AgreeDialog
        click(agree, R.id.disagree)
        val again = dialog("privacy")
        assertNotNull(again)
        // Identity check: a new dialog instance, not the first one shown again.
        assertTrue(again !== first)
        // Both dialog lookups idle first, so the agree dialog must be gone, not just hidden.
        assertEquals(null, dialog("agree"))
    }
}
