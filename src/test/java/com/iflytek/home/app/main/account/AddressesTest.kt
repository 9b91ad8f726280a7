/*
 * Tests the saved-address screens against the cloud's Addresses area, which holds named places
 * (name, lat, lng, address) and each phone's saved addresses keyed by id. settings signs a user
 * in, grants fine location, simulates a GPS fix at a named place and opens AddressSettingsActivity
 * from the account tab. finder opens FindAddressActivity from a given view. save presses the
 * panel's set button, optionally names the address, waits for the finder to finish and hands its
 * result back to the settings screen, which is what makes the list reload.
 */
package com.iflytek.home.app.main.account

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.MapView
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.await
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.main.account.address.AddressSettingsActivity
import com.iflytek.home.app.main.account.address.FindAddressActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Addresses
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AddressesTest : CloudTest() {
    /**
     * single fails unless the cloud has exactly one Addresses area.
     */
    private val addresses get() = cloud.areas.filterIsInstance<Addresses>().single()

    /**
     * single fails for an unknown name or a name shared by two places.
     */
    private fun place(name: String) = addresses.places.single { it.getString("name") == name }

    /** Signs the user in where the location is the place named, and opens the saved addresses from the account tab. */
    private fun settings(phone: String, here: String): AddressSettingsActivity {
        cloud.addUser(phone, "secret")
        val tab = AppDriver.accountTab(AppDriver.signIn(cloud, phone))
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted before the fix is simulated so the app may read it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = place(here).getDouble("lat")
            longitude = place(here).getDouble("lng")
            // Stamping the fix with the current time gives it a present timestamp.
            time = System.currentTimeMillis()
        })
        tab.requireView().findViewById<View>(R.id.general_address_content).performClick()
        return AppDriver.open(AddressSettingsActivity::class.java)
    }

    private fun finder(settings: AddressSettingsActivity, from: Int): FindAddressActivity {
        settings.findViewById<View>(from).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return AppDriver.open(FindAddressActivity::class.java)
    }

    /** Saves the place shown in the finder's panel; the list reloads once the finder reports it saved. */
    private fun save(settings: AddressSettingsActivity, finder: FindAddressActivity, name: String? = null) {
        await("the address panel") { finder.findViewById<View>(R.id.set_address) }.performClick()
        if (name != null) {
            // Only a name given by the caller opens the naming dialog; otherwise the finder saves
            // straight away.
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.edit_address)!!.setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        await("saved") { finder.isFinishing }
        // Robolectric passes no result between activities by itself, so the intent settings
        // started and the finder's result code are handed back here.
        shadowOf(settings).receiveResult(shadowOf(settings).nextStartedActivityForResult.intent, shadowOf(finder).resultCode, null)
    }

    private fun list(settings: AddressSettingsActivity) = AppDriver.texts(settings.findViewById(R.id.address_list))

    /** Picks an entry of the menu the more icon opens. */
    private fun menu(settings: AddressSettingsActivity, more: View, entry: String) {
        more.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val items = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        // Follows first children down from the popup's content view to the first RecyclerView,
        // whose children are the menu rows.
        val rows = (items as android.view.ViewGroup).let { generateSequence(it as View) { v -> (v as? android.view.ViewGroup)?.getChildAt(0) }.filterIsInstance<RecyclerView>().first() }
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { entry in AppDriver.texts(it) }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addressesAreAddedBySearchAndByLocationThenRenamedAndDeleted() {
        val phone = "13900000401"
        val settings = settings(phone, here = "Wudaokou Station")
        // A new user sees both empty prompts, for home and for company.
        await("the list") { AppDriver.texts(settings.window.decorView).containsAll(listOf("设置家的地址", "设置公司地址")) }

        // By keyword search, named by the user.
        val search = finder(settings, R.id.add_action)
        // The search starts only after the current location is known.
        await("the location") { search.findViewById<TextView>(R.id.location_desc).text.isNotEmpty() }
        search.findViewById<EditText>(R.id.et_keyword).setText("Zhongguancun")
        val results = search.findViewById<RecyclerView>(R.id.search_result)
        // Waits for the first result to hold "Zhongguancun Tower", then picks it.
        await("the search result") { results.findViewHolderForAdapterPosition(0)?.itemView?.takeIf { "Zhongguancun Tower" in AppDriver.texts(it) } }.performClick()
        save(settings, search, "Office")
        // Each custom row gives three texts: alias, address and the more label.
        await("the new address") { list(settings) == listOf("Office", "27 Zhongguancun Street, Haidian, Beijing", "更多") }

        // Home, at the current location.
        val here = finder(settings, R.id.home_address_content)
        // The location card shows the road description, while the saved home address shows the
        // place name, as the wait below checks.
        await("the location") { here.findViewById<TextView>(R.id.location_desc).text.toString() == "Chengfu Road, Haidian, Beijing" }
        here.findViewById<View>(R.id.location_card_content).performClick()
        save(settings, here)
        await("the home address") { settings.findViewById<TextView>(R.id.home_address).text.toString() == "Wudaokou Station" }
        // Compared as a set so order does not matter: home at Wudaokou Station's 39.9926 and
        // Office at 39.9834.
        assertEquals(setOf("家" to 39.9926, "Office" to 39.9834), addresses.saved[phone]!!.values.map { it.getString("alias") to it.getDouble("lat") }.toSet())

        // Row 0 is Office, the only custom address; home is shown apart from the list.
        menu(settings, settings.findViewById<RecyclerView>(R.id.address_list).getChildAt(0).findViewById(R.id.more), "重命名")
        val rename = ShadowDialog.getLatestDialog() as AlertDialog
        rename.findViewById<EditText>(R.id.edit_address)!!.setText("Work")
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("renamed") { list(settings).firstOrNull() == "Work" }

        menu(settings, settings.findViewById<RecyclerView>(R.id.address_list).getChildAt(0).findViewById(R.id.more), "删除")
        await("deleted") { list(settings).isEmpty() }
        // Deleting removed only the Office entry at the cloud; home remains.
        assertEquals(listOf("家"), addresses.saved[phone]!!.values.map { it.getString("alias") })
    }

    @Test
    fun draggingTheMapMovesASavedAddress() {
        val phone = "13900000402"
        val park = place("Olympic Forest Park")
        // Seeded at the cloud before sign-in, so the screen loads it as the company address.
        addresses.saved[phone] = mutableMapOf("a1" to JSONObject().put("id", "a1").put("alias", "公司").put("lat", park["lat"]).put("lng", park["lng"])
            .put("addr", park["address"]).put("province", "Beijing").put("city", "Beijing").put("building", ""))
        val settings = settings(phone, here = "Olympic Forest Park")
        await("the company address") { settings.findViewById<TextView>(R.id.company_address).text.toString() == park["address"] }
        menu(settings, settings.findViewById(R.id.company_more), "编辑地址")
        // Editing the address opens the finder.
        val finder = AppDriver.open(FindAddressActivity::class.java)
        // The first place found (where the map starts) is shown before the drag, so it can't come after it.
        await("the starting place") { AppDriver.texts(finder.window.decorView).contains(park.getString("address")) }

        // About five kilometres to the south-west: the map follows the finger right and up.
        val map = finder.findViewById<MapView>(R.id.map_view)
        // All three events share one down time, as one gesture.
        val time = SystemClock.uptimeMillis()
        // The move is 10000 px right (100 to 10100) and 6000 px up (400 to -5600).
        listOf(MotionEvent.ACTION_DOWN to (100f to 400f), MotionEvent.ACTION_MOVE to (10100f to -5600f), MotionEvent.ACTION_UP to (10100f to -5600f)).forEach { (action, at) ->
            map.dispatchTouchEvent(MotionEvent.obtain(time, time, action, at.first, at.second, 0))
        }
        // Advances the looper 300 ms past the gesture so work posted after it runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        await("the new place") { AppDriver.texts(finder.window.decorView).contains(place("Wudaokou Station").getString("address")) }
        save(settings, finder)
        await("the moved address") { settings.findViewById<TextView>(R.id.company_address).text.toString() == "Chengfu Road, Haidian, Beijing" }
        val moved = addresses.saved[phone]!!["a1"]!!
        // Latitude is rounded to two places, e.g. 39.9926 × 100 = 3999.26, rounded to 3999, giving
        // 39.99, so a drag that does not land exactly still passes.
        assertEquals("公司" to 39.99, moved.getString("alias") to Math.round(moved.getDouble("lat") * 100) / 100.0)
    }
}
