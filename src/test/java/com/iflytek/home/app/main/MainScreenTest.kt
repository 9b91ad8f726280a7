/*
 * Drives the signed-in main screen against the test cloud from CloudTest, using AppDriver. Each
 * test first seeds the cloud with users, bound speakers, outages or version data, then signs in.
 * It waits on UI state with AppDriver.await and checks both what the views show and what requests
 * the cloud recorded. The two private extensions find the one visible fragment of MainActivity and
 * the first WebView inside a fragment's view, so a tab switch can be checked by fragment type and
 * by the URL its page loaded. The forced-update test restores latestVersion in a finally block
 * whether or not it passes.
 */
package com.iflytek.home.app.main

import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.main.account.AccountFragment
import com.iflytek.home.app.main.dialogue.DialogueFragment
import com.iflytek.home.app.main.home.RootHomeFragment
import com.iflytek.home.app.main.music.RootMusicFragment
import com.iflytek.home.app.main.skill.RootSkillFragment
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.sdk.IFlyHome
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : CloudTest() {
    /**
     * single throws when no fragment or more than one is visible at once, so this only answers
     * while exactly one tab is shown.
     */
    private fun MainActivity.visible(): Fragment = supportFragmentManager.fragments.single { it.isVisible }

    private fun Fragment.webView(): WebView? {
        // Searches depth first: a WebView is returned itself, a ViewGroup's children are searched
        // in index order with the first hit winning, and any other view yields null.
        fun find(view: View): WebView? = view as? WebView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        // Null when the fragment has no view yet or holds no WebView.
        return view?.let(::find)
    }

    @Test
    fun theFiveTabsSwitchAndTheWebTabsLoadTheStandInsPages() {
        val phone = cloud.addUser("13800000001", "pw")
        // The speaker is bound before sign-in so the tabs that need a deviceId have one; here it
        // is speaker-1.
        cloud.bindSpeaker(phone, "speaker-1", "client-smartconfig")
        val main = AppDriver.signIn(cloud, phone)
        // Waits until DevicesStorage holds a device list, so the tabs clicked next see the bound
        // speaker.
        AppDriver.await("speakers") { com.iflytek.home.app.utils.DevicesStorage.get(main).deviceList }
        // Tabs are clicked in this order. The expected list below shows that only home, skill and
        // dialogue contribute a loaded URL, in that order.
        val tabs = listOf(
            R.id.home_content to RootHomeFragment::class.java, R.id.skill_content to RootSkillFragment::class.java,
            R.id.music_content to RootMusicFragment::class.java, R.id.account_content to AccountFragment::class.java,
            R.id.dialogue_content to DialogueFragment::class.java,
        )
        val pages = mutableListOf<String>()
        for ((tab, type) in tabs) {
            main.findViewById<View>(tab).performClick()
            // Waiting for a fragment of the clicked type keeps the next click from racing the
            // fragment transaction.
            val fragment = AppDriver.await(type.simpleName) { main.visible().takeIf { type.isInstance(it) } }
            // Tabs whose fragment holds no WebView add nothing to pages.
            fragment.webView()?.let { pages += shadowOf(it).lastLoadedUrl }
        }
        // The cloud's base URL is stripped so the check holds on any host and port, e.g.
        // "${cloud.url}/h5/skills?deviceId=speaker-1" becomes "/h5/skills?deviceId=speaker-1".
        assertEquals(
            listOf("/h5/controlled-devices", "/h5/skills?deviceId=speaker-1", "/h5/dialogue?deviceId=speaker-1"),
            pages.map { it.removePrefix(cloud.url) },
        )
        // The test plays each page: the stand-in serves it.
        val client = OkHttpClient()
        // Sends a real HTTP GET per page; use closes each response.
        pages.forEach { url -> client.newCall(Request.Builder().url(url).build()).execute().use { assertEquals(200, it.code) } }
    }

    @Test
    fun theDialogueTabWithItsSpeakersRefusedShowsRetryAndRetryBringsThemIn() {
        val phone = cloud.addUser("13800000006", "pw")
        val speaker = cloud.bindSpeaker(phone, "speaker-6", "client-smartconfig")
        // At the start the main screen checks for speakers, then the dialogue tab loads them: both refused.
        repeat(2) { cloud.outages.add("/web/user_devices") }
        val main = AppDriver.signIn(cloud, phone)
        val dialogue = AppDriver.await("dialogue tab") { main.visible() as? DialogueFragment }
        // Polls until the retry button exists and is shown, after both refusals.
        val retry = AppDriver.await("retry") { dialogue.requireView().findViewById<View>(R.id.btn_retry)?.takeIf { it.isShown } }
        assertTrue(cloud.outages.isEmpty())
        retry.performClick()
        val name = dialogue.requireView().findViewById<android.widget.TextView>(R.id.selected_device)
        AppDriver.await("speakers") { name.isShown && name.text.toString() == speaker.getString("alias") }
        assertFalse(retry.isShown)
        assertFalse(dialogue.requireView().findViewById<View>(R.id.add_device).isShown)
        assertEquals("/h5/dialogue?deviceId=speaker-6", shadowOf(dialogue.webView()!!).lastLoadedUrl.removePrefix(cloud.url))
        // Two refused, and the one retry sent.
        val asked = cloud.requests.filter { it.path == "/web/user_devices" && it.getHeader("Authorization")?.let { auth -> cloud.tokens[auth.removePrefix("Bearer ")] } == phone }
        // 3 = two refused requests plus the one retry. Only requests whose bearer token the cloud
        // maps to this phone are counted.
        assertEquals(3, asked.size)
    }

    @Test
    fun atStartThePushAccountIsBoundAndWithNoSpeakerTheAccountTabShows() {
        val phone = cloud.addUser("13800000002", "pw")
        val main = AppDriver.signIn(cloud, phone)
        val userId = cloud.profiles.getValue(phone).getString("user_id")
        // The user_id comes from the cloud's profile for the phone, and the wait ends once the
        // push binding reaches the cloud with it.
        AppDriver.await("push account") { cloud.pushAccounts.containsValue(userId) }
        // No speaker is bound for this user, so the main screen settles on the account tab.
        AppDriver.await("account tab") { main.visible() is AccountFragment }
    }

    @Test
    fun aForcedUpdateShowsItsDialogAtStart() {
        val phone = cloud.addUser("13800000003", "pw")
        // put changes the JSONObject and returns it. 9.0.0 with is_force true makes the release
        // both newer and forced.
        cloud.latestVersion = cloud.latestVersion.put("version_number", "9.0.0").put("is_force", true)
        try {
            val main = AppDriver.signIn(cloud, phone)
            val dialog = AppDriver.await("update dialog") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
            // Declining a forced update leaves the app.
            (dialog as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
            AppDriver.await("exit") { main.isFinishing }
        } finally {
            // Restores the non-forced 2.6.1 release even when an assertion above fails.
            cloud.latestVersion = cloud.latestVersion.put("version_number", "2.6.1").put("is_force", false)
        }
    }

    @Test
    fun signedOutTheSpeakerTabsAskForSignIn() {
        val main = AppDriver.signIn(cloud, cloud.addUser("13800000004", "pw"))
        // Only the app's token is dropped; the cloud still knows it.
        IFlyHome.removeToken()
        main.findViewById<View>(R.id.music_content).performClick()
        // A request still under way when the token goes may also send the app back to its start.
        val login = AppDriver.open(SDKWebViewActivity::class.java,
            AppDriver.await("login page") { AppDriver.nextStarted()?.takeIf { it.component!!.className == SDKWebViewActivity::class.java.name } })
        assertTrue(shadowOf(login.findViewById<WebView>(R.id.web_view)).lastLoadedUrl.startsWith("${cloud.url}/oauth/authorize"))
    }

    @Test
    fun aRefusedTokenSendsTheUserBackToTheStart() {
        val main = AppDriver.signIn(cloud, cloud.addUser("13800000005", "pw"))
        // The app keeps its token while the cloud no longer accepts it, so the next call is
        // refused.
        cloud.tokens.clear()
        // The music tab asks the stand-in for its groups, with the token it no longer knows.
        main.findViewById<View>(R.id.music_content).performClick()
        // Opening SplashActivity succeeds only if the refusal started it; the assertions then
        // check that sign-out cleared both IFlyHome and the stored accessToken.
        AppDriver.open(SplashActivity::class.java)
        assertTrue(main.isFinishing)
        assertFalse(IFlyHome.isLogin())
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("accessToken"))
    }
}
