/*
 * Walks the add-speaker flow under Robolectric against the fake cloud's catalogue: browsing tags,
 * paging, searching, starting setup wizards and opening help. catalogue signs a new user in and
 * opens AddDeviceActivity, and openSearch goes on from there to SearchDeviceActivity. assertWizard
 * checks that a started intent names the wizard class that wizards maps the product's first
 * model's connect_way to, and carries the product's client id. Tests add or read products in
 * cloud.catalogue before the screens load them, so what a screen shows can be compared with the
 * JSON that served it.
 */
package com.iflytek.home.app.device.add

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.device.WaitDeviceSmartConfigActivity
import com.iflytek.home.app.device.config.net.ap.InputWifiMessageActivity
import com.iflytek.home.app.device.config.net.ble2.WaitDeviceBluetoothActivity2
import com.iflytek.home.app.device.config.net.bluetooth.WaitDeviceBluetoothActivity
import com.iflytek.home.app.device.config.net.sound.WaitSoundConfigActivity
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.device.scan.WaitDeviceScanActivity
import com.iflytek.home.app.model.Product
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AddSpeakerTest : CloudTest() {
    /**
     * Only ways 1 to 6 are mapped; getValue throws for any other way, and way 9 is used to check
     * the app refuses such a product.
     */
    companion object {
        /** The wizard each connect way names. */
        private val wizards = mapOf(
            1 to WaitDeviceSmartConfigActivity::class.java, 2 to WaitDeviceScanActivity::class.java,
            3 to WaitDeviceBluetoothActivity::class.java, 4 to WaitSoundConfigActivity::class.java,
            5 to WaitDeviceBluetoothActivity2::class.java, 6 to InputWifiMessageActivity::class.java
        )
    }

    /** A new user signs in and opens "add speaker" from the main screen. */
    private fun catalogue(phone: String): AddDeviceActivity {
        // addUser's return value is used as the phone to sign in with.
        val main = AppDriver.signIn(cloud, cloud.addUser(phone, "secret"))
        main.findViewById<View>(R.id.add_device).performClick()
        return AppDriver.open(AddDeviceActivity::class.java)
    }

    /** Signs in, opens the catalogue and its device search. */
    private fun openSearch(phone: String): SearchDeviceActivity {
        catalogue(phone).findViewById<View>(R.id.search_view).performClick()
        return AppDriver.open(SearchDeviceActivity::class.java)
    }

    private fun assertWizard(product: JSONObject, started: Intent) {
        // Only the first model's connect_way is checked; a product with no models throws here.
        val way = product.getJSONArray("models").getJSONObject(0).getInt("connect_way")
        assertEquals(wizards.getValue(way).name, started.component!!.className)
        // The JSON value is compared with the parcelled client id, so it matches only when the
        // catalogue stores it as a string.
        assertEquals(product["client_id"], started.getParcelableExtra<Product>("product")!!.clientId)
    }

    @Test
    fun browsingTwoTagsOpensTheWizardEachProductsConnectWayNames() {
        val add = catalogue("13900000001")
        // Each pair maps a catalogue tag key to the title shown in the tag list.
        for ((tag, name) in listOf("portable" to "Portable", "speakers" to "Speakers")) {
            AppDriver.clickText(add.findViewById(R.id.tag_list), name)
            for (product in cloud.catalogue.tags.getValue(tag)) {
                AppDriver.clickText(add.findViewById(R.id.view_pager), product.getString("name"))
                // nextStarted() must yield an intent for every product clicked, or the !! throws.
                assertWizard(product, AppDriver.nextStarted()!!)
            }
        }
    }

    @Test
    fun aProductOfAnUnknownWayOrOfNoWayShowsItsToastAndOpensNothing() {
        // Registers tag key "lab" with the title "Lab" in the tag list.
        cloud.catalogue.names["lab"] = "Lab"
        // Way 9 has no wizard in the app or in the wizards map.
        cloud.catalogue.product("lab", "Future Speaker", "client-future", 9, null)
        // Replacing models with an empty array leaves the product with no connect way at all.
        cloud.catalogue.product("lab", "Bare Speaker", "client-bare", 1, null).put("models", JSONArray())
        val add = catalogue("13900000002")
        AppDriver.clickText(add.findViewById(R.id.tag_list), "Lab")
        AppDriver.clickText(add.findViewById(R.id.view_pager), "Future Speaker")
        assertEquals("当前应用版本暂不支持此配网方式，请升级到新版客户端", AppDriver.toast())
        AppDriver.clickText(add.findViewById(R.id.view_pager), "Bare Speaker")
        assertEquals("该设备没有配置任何配网方式", AppDriver.toast())
        // Neither click started an activity.
        assertNull(AppDriver.nextStarted())
    }

    @Test
    fun aTagOfMoreThanOnePageLoadsItsLastProductOnScroll() {
        cloud.catalogue.names["many"] = "Many"
        // Thirty-one products are added under one tag, more than the first page the grid loads.
        repeat(31) { cloud.catalogue.product("many", "Model $it", "client-model-$it", 1, null) }
        val add = catalogue("13900000003")
        AppDriver.clickText(add.findViewById(R.id.tag_list), "Many")
        // Waits for the DeviceFragment whose tag argument is "many" to show 31 items.
        val grid = AppDriver.await("first page") {
            add.supportFragmentManager.fragments.filterIsInstance<DeviceFragment>()
                .firstOrNull { it.arguments?.getString("tag") == "many" }?.view?.findViewById<RecyclerView>(R.id.recycler_view)
                ?.takeIf { it.adapter?.itemCount == 31 }
        }
        // Scrolling far past the end reaches the grid's bottom, which loads the next page and
        // raises the count from 31 to 32.
        grid.scrollBy(0, 100000)
        AppDriver.await("second page") { grid.adapter?.itemCount == 32 }
        // The latest request for this tag asked for page 2.
        assertEquals("2", cloud.requests.last { it.requestUrl!!.queryParameter("tag") == "many" }.requestUrl!!.queryParameter("page"))
    }

    @Test
    fun searchingTheCatalogueOpensTheWizardOfAFoundProduct() {
        val search = openSearch("13900000004")
        val field = search.findViewById<EditText>(R.id.edt_search)
        field.setText("hotspot")
        // A key-down Enter submits the typed keyword.
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        AppDriver.clickText(search.findViewById(R.id.recycler_view), "Hotspot Speaker")
        // byClientId gives the catalogue's JSON for the found product so the wizard can be checked
        // against it.
        assertWizard(cloud.catalogue.byClientId("client-ap")!!, AppDriver.nextStarted()!!)
        // A keyword the catalogue does not match ends on the empty-result view.
        field.setText("kettle")
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        AppDriver.await("no results") { search.findViewById<View>(R.id.empty_result_view).isShown }
    }

    @Test
    fun aSearchClearedBeforeItsAnswerLeavesNothingBehindTheNextEmptyResult() {
        val search = openSearch("13900000006")
        val field = search.findViewById<EditText>(R.id.edt_search)
        // The empty keyword is set without Enter, clearing the field while the hotspot answer may
        // still be pending, and only then is kettle submitted.
        for (keyword in listOf("hotspot", "", "kettle")) {
            field.setText(keyword)
            if (keyword.isNotEmpty()) field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        }
        AppDriver.await("no results") { search.findViewById<View>(R.id.empty_result_view).isShown }
        // No items remain, so the hotspot results did not arrive after the clear.
        assertEquals(0, search.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
    }

    @Test
    fun aWizardsProblemButtonOpensHelpForItsProductAndWay() {
        val add = catalogue("13900000005")
        AppDriver.clickText(add.findViewById(R.id.tag_list), "Speakers")
        AppDriver.clickText(add.findViewById(R.id.view_pager), "Wi-Fi Speaker")
        // The wizard opened is the one the product click started.
        val wizard = AppDriver.open(WaitDeviceSmartConfigActivity::class.java)
        wizard.findViewById<View>(R.id.btn_problem).performClick()
        val help = AppDriver.open(HelpActivity::class.java)
        assertEquals("Wi-Fi Speaker setup", help.findViewById<TextView>(R.id.help_content).text.toString())
    }

    @Test
    fun helpByClientIdRetriesUntilTheProductIsFound() {
        // Help is started directly, with only a clientId and connect way 5, not from a product
        // screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), HelpActivity::class.java)
            .putExtra("clientId", "client-later").putExtra("connectWay", 5)
        val help = Robolectric.buildActivity(HelpActivity::class.java, intent).setup().get()
        // No product has this client id yet, so help shows tv_error, which is also the retry
        // control.
        val retry = AppDriver.await("retry") { help.findViewById<TextView>(R.id.tv_error)?.takeIf { it.isShown } }
        // The product is added only after the failed lookup, so the retry can find it.
        cloud.catalogue.product("later", "Later Speaker", "client-later", 5, null)
        retry.performClick()
        AppDriver.await("help") { help.findViewById<TextView>(R.id.help_content).text.toString() == "Later Speaker setup" }
    }
}
