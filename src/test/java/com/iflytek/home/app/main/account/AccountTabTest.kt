/*
 * Checks the account tab against speakers bound at the test cloud: the looping pager of speaker
 * cards, its indicator list, and the music mask on a card. It also checks that the tab reloads
 * when the main screen gets a new intent or an activity result. A second test clicks every menu
 * row, signed in and then signed out, and checks which activity each one starts using the intents
 * from AppDriver.nextStarted. cards gathers the texts of the pager's current children only.
 */
package com.iflytek.home.app.main.account

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.asksira.loopingviewpager.LoopingViewPager
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.await
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.main.account.about.AboutActivity
import com.iflytek.home.app.main.account.address.AddressSettingsActivity
import com.iflytek.home.app.main.account.contacts.SyncContactsActivity
import com.iflytek.home.app.main.account.laboratory.LaboratoryActivity
import com.iflytek.home.app.main.account.profile.ProfileActivity
import com.iflytek.home.app.main.account.tags.TagActivity
import com.iflytek.home.app.main.collection.CollectionActivityV3
import com.iflytek.home.app.main.latest.LatestPlaybackActivity
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.sdk.IFlyHome
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountTabTest : CloudTest() {
    /**
     * Only views the pager currently holds are read, so a card out of range can be missing until
     * the pager is moved.
     */
    private fun cards(tab: AccountFragment) = AppDriver.texts(tab.requireView().findViewById<LoopingViewPager>(R.id.looping_view_pager))

    @Test
    fun accountTabShowsTheSpeakersAndReloadsWhenOneIsAdded() {
        val phone = cloud.addUser("13900000101", "secret")
        cloud.bindSpeaker(phone, "speaker-1", "client-qr").put("alias", "Bedroom")
        // Music with enable false is what later gives this card its mask, and redirect_url is the
        // page the mask opens.
        cloud.bindSpeaker(phone, "speaker-2", "client-ble").put("alias", "Kitchen")
            .put("music", JSONObject().put("enable", false).put("redirect_url", "${cloud.url}/h5/music-service"))
        val main = AppDriver.signIn(cloud, phone)
        val tab = AppDriver.accountTab(main)
        await("speaker cards") { cards(tab).containsAll(listOf("Bedroom", "Kitchen", "添加音箱")) }
        val indicators = tab.requireView().findViewById<RecyclerView>(R.id.indicator_list)
        // 3 = two speakers plus the add card.
        assertEquals(3, indicators.adapter!!.itemCount)

        // The card of the speaker without music shows the mask, which opens the music page.
        val pager = tab.requireView().findViewById<LoopingViewPager>(R.id.looping_view_pager)
        // The kitchen card is picked out of the pager's children by its text; first throws if it
        // is not laid out.
        val kitchen = (0 until pager.childCount).map { pager.getChildAt(it) }.first { "Kitchen" in AppDriver.texts(it) }
        val mask = kitchen.findViewById<View>(R.id.mask_view)
        assertTrue(mask.isShown)
        mask.performClick()
        val page = AppDriver.nextStarted()!!
        assertEquals(SDKWebViewActivity::class.java.name, page.component!!.className)
        // The music page gets both the redirect URL and the speaker's deviceId.
        assertEquals("${cloud.url}/h5/music-service" to "speaker-2", page.getStringExtra("url") to page.getStringExtra("deviceId"))

        // A speaker bound elsewhere shows after the main screen is brought back.
        cloud.bindSpeaker(phone, "speaker-3", "client-sound").put("alias", "Study")
        // Delivering a new intent to MainActivity itself stands for bringing the screen back.
        Instrumentation().callActivityOnNewIntent(main, Intent(main, main.javaClass))
        // 4 = three speakers plus the add card.
        await("the new speaker's indicator") { indicators.adapter!!.itemCount == 4 }
        // Jumping without smooth scroll, then idling, lays out the card at position 4 so its text
        // can be read.
        pager.setCurrentItem(4, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("Study" in cards(tab))

        // A speaker bound while the accounts page is open shows once the page closes.
        tab.requireView().findViewById<View>(R.id.item_content_account).performClick()
        val accounts = AppDriver.nextStarted()!!
        cloud.bindSpeaker(phone, "speaker-4", "client-qr").put("alias", "Garage")
        // The reload happens even though the accounts page returns RESULT_CANCELED with no data.
        shadowOf(main).receiveResult(accounts, Activity.RESULT_CANCELED, null)
        // 5 = four speakers plus the add card.
        await("the speaker bound meanwhile") { indicators.adapter!!.itemCount == 5 }
    }

    @Test
    fun menuRowsOpenTheirScreensAndAskForSignInWhenSignedOut() {
        val tab = AppDriver.accountTab(AppDriver.signIn(cloud))
        val rows = mapOf(
            R.id.item_about to AboutActivity::class.java, R.id.item_settings to ProfileActivity::class.java,
            R.id.iv_user to ProfileActivity::class.java, R.id.item_laboratory to LaboratoryActivity::class.java,
            R.id.interesting_tag_content to TagActivity::class.java, R.id.item_my_latest_playback to LatestPlaybackActivity::class.java,
            R.id.item_my_collection to CollectionActivityV3::class.java, R.id.contacts to SyncContactsActivity::class.java,
            R.id.general_address_content to AddressSettingsActivity::class.java,
        )
        // These rows all open web pages, told apart by their "target" extra.
        val pages = mapOf(R.id.item_content_account to "accounts", R.id.item_my_alarms to "clocks", R.id.item_training_plan to "training-plan")
        // Clicks, idles, then takes the next started intent; the !! fails if the click started
        // nothing.
        val click = { id: Int -> tab.requireView().findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle(); AppDriver.nextStarted()!! }
        rows.forEach { (id, screen) -> assertEquals(screen.name, click(id).component!!.className) }
        pages.forEach { (id, target) -> assertEquals(target, click(id).getStringExtra("target")) }

        // Signed out (the token gone), each row but About opens the login page instead.
        IFlyHome.removeToken()
        (rows.keys + pages.keys).forEach { id ->
            val started = click(id)
            // About opens directly even when signed out; every other row is sent to the login
            // page.
            assertEquals(if (id == R.id.item_about) AboutActivity::class.java.name else SDKWebViewActivity::class.java.name, started.component!!.className)
            // Only the login page starts with from_bottom set.
            assertEquals(id != R.id.item_about, started.getBooleanExtra("from_bottom", false))
        }
    }
}
