/*
 * Drives the speaker screens under Robolectric against the fake cloud inherited from CloudTest,
 * checking both what the user sees and which requests and stored values reach the cloud. The
 * helpers build on each other in order: signIn seeds a user and bound speakers and signs in,
 * details opens a speaker's page from its card on the account tab, and rename opens the rename
 * page from those details. confirm presses OK on the newest dialog, while asked and setting read
 * back the requests the cloud recorded and the settings it stores. Results that a finished screen
 * returns are handed back to the screen that started it with receiveResult, using the intent the
 * helpers return.
 */
package com.iflytek.home.app.device

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.widget.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.Speakers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SpeakerTest : CloudTest() {
    /** A user with speakers (device id to alias) signs in. */
    private fun signIn(phone: String, vararg speakers: Pair<String, String>): MainActivity {
        cloud.addUser(phone, "secret")
        // Every speaker is bound with the client id "client-smartconfig", and the alias is written
        // into the returned JSON object, so cards and details show that alias.
        speakers.forEach { (id, alias) -> cloud.bindSpeaker(phone, id, "client-smartconfig").put("alias", alias) }
        return AppDriver.signIn(cloud, phone)
    }

    /** The account tab's card of the speaker opens its details; the intent that started them. */
    private fun details(main: MainActivity, alias: String): Pair<DeviceInfoActivity, Intent> {
        main.findViewById<View>(R.id.account_content).performClick()
        // The card's frame that takes clicks holds its name.
        var item = AppDriver.await("card") { card(main, alias) } as View
        // Climbs from the matched text view to the ancestor with id item, the view that takes the
        // click; if no ancestor has that id, the cast throws once the parent is not a View.
        while (item.id != R.id.item) item = item.parent as View
        item.performClick()
        val intent = AppDriver.await("details started") { AppDriver.nextStarted() }
        val details = AppDriver.open(DeviceInfoActivity::class.java, intent)
        // Waiting for the alias in the name field shows the details have loaded before callers
        // touch their rows.
        AppDriver.await("details") { details.findViewById<TextView>(R.id.device_name).text.toString() == alias }
        return details to intent
    }

    /** Presses OK on the dialog shown last, once one other than the dialog before is up. */
    private fun confirm(before: android.app.Dialog? = null): android.app.Dialog {
        // The identity check against before lets a caller wait for a second dialog while
        // getLatestDialog may still return the previous one, and isShowing skips a dialog already
        // dismissed.
        val dialog = AppDriver.await("dialog") { ShadowDialog.getLatestDialog()?.takeIf { it !== before && it.isShowing } }
        (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the button posted, so the dialog's action has been
        // handled before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    /** Opens rename from the details, types the name given and saves; the page and what started it. */
    private fun rename(details: DeviceInfoActivity, name: String?): Pair<EditDeviceNameActivity, Intent> {
        details.findViewById<View>(R.id.item_device).performClick()
        val intent = AppDriver.await("rename started") { AppDriver.nextStarted() }
        val edit = AppDriver.open(EditDeviceNameActivity::class.java, intent)
        // A null name keeps whatever the page prefilled, which the thirty-character test relies on
        // to save the existing long alias.
        if (name != null) edit.findViewById<EditText>(R.id.edt_device_name).setText(name)
        edit.findViewById<View>(R.id.save).performClick()
        return edit to intent
    }

    /**
     * True if any request the cloud has recorded so far had exactly this encoded path; query
     * strings are not compared.
     */
    private fun asked(path: String) = cloud.requests.any { it.requestUrl!!.encodedPath == path }

    /**
     * single() throws unless exactly one Speakers area is registered; the result is the settings
     * object for the id, or null, and writing to it changes what the cloud serves next.
     */
    private fun setting(id: String) = cloud.areas.filterIsInstance<Speakers>().single().settings[id]

    /**
     * Searches only the account tab's pager and only shown text views, so a card paged out of view
     * counts as missing and yields null.
     */
    private fun card(main: MainActivity, alias: String) =
        AppDriver.find(main.findViewById(R.id.looping_view_pager)) { it is TextView && it.isShown && it.text.toString() == alias }

    @Test
    fun detailsSwitchChildrenModeRebootAndRemoveTheSpeaker() {
        val main = signIn("13700000001", "den-1" to "Den")
        val (details, intent) = details(main, "Den")
        // Each row and switch the stand-in gives shows its word, and the extra list its user-manual row.
        listOf("时区", "儿童模式", "连续对话", "重启设备", "重置网络", "恢复出厂设置", "User manual").forEach { word ->
            AppDriver.await<View>(word) { AppDriver.find(details.window.decorView) { it is TextView && it.isShown && it.text.toString() == word } }
        }
        val children = details.findViewById<SwitchButton>(R.id.switch_children_mode)
        // The click goes to the switch's first child view, not to the SwitchButton itself.
        children.getChildAt(0).performClick()
        // Advancing the clock one second lets work posted with a delay of up to a second run
        // before the cloud is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // optBoolean gives false while the key is missing, so this waits until the cloud stores
        // children_mode as true.
        AppDriver.await("children mode") { setting("den-1")?.optBoolean("children_mode") }
        assertTrue(children.isChecked)

        details.findViewById<View>(R.id.item_reboot_device).performClick()
        // The reboot dialog is kept so the delete step can wait for a dialog other than it.
        val rebootAsked = confirm()
        AppDriver.await("reboot") { asked("/web/user_devices/den-1/reboot") }
        AppDriver.await("reboot toast") { AppDriver.toast() == "即将重启设备..." }

        details.findViewById<View>(R.id.delete_device).performClick()
        val removeAsked = confirm(rebootAsked)
        assertEquals("确定要删除设备吗？", removeAsked.findViewById<TextView>(android.R.id.message).text.toString())
        // The first OK removes the speaker in the cloud, emptying this user's speaker list.
        AppDriver.await("removed") { cloud.speakers["13700000001"]!!.isEmpty() }
        // A further dialog follows the removal and must be confirmed before the details end with
        // DEVICE_DELETED.
        confirm(removeAsked)
        assertEquals(DeviceInfoActivity.DEVICE_DELETED, shadowOf(details).resultCode)
        // The result goes to main with the intent that started the details, which is what makes
        // the account tab drop the card.
        shadowOf(main).receiveResult(intent, shadowOf(details).resultCode, null)
        AppDriver.await("card gone") { card(main, "Den") == null }
    }

    @Test
    fun aRefusedChildrenModeTurnsBackAndLeavesContinuousDialogueAsItWas() {
        val (details, _) = details(signIn("13700000008", "study-1" to "Study"), "Study")
        val children = details.findViewById<SwitchButton>(R.id.switch_children_mode)
        val continuous = details.findViewById<SwitchButton>(R.id.switch_continous_mode)
        // Emptying the user's list makes the cloud answer the toggle with "no such speaker".
        cloud.speakers["13700000008"]!!.clear() // the cloud no longer knows the speaker and refuses the change
        children.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        AppDriver.await("refused") { AppDriver.toast() == "no such speaker" }
        // After the refusal the children switch is back off, and the continuous-dialogue switch
        // stays off.
        assertTrue(!children.isChecked && !continuous.isChecked)
    }

    @Test
    fun aSettingsRowOpensItsWebPageByTargetAndTheDetailsReloadOnReturn() {
        val (details, _) = details(signIn("13700000007", "porch-1" to "Porch"), "Porch")
        // The zone shown starts as UTC for a newly bound speaker.
        assertEquals("UTC", details.findViewById<TextView>(R.id.zone_name).text.toString())
        details.findViewById<View>(R.id.item_zone).performClick()
        val page = AppDriver.await("page") { AppDriver.nextStarted() }
        // The row starts a page identified only by its target and deviceId extras.
        assertEquals("update-device-zone" to "porch-1", page.getStringExtra("target") to page.getStringExtra("deviceId"))
        setting("porch-1")!!.put("zone", "Europe/Paris") // what the page saves
        // RESULT_OK makes the details reload from the cloud, which now answers Europe/Paris.
        shadowOf(details).receiveResult(page, android.app.Activity.RESULT_OK, null)
        AppDriver.await("zone") { details.findViewById<TextView>(R.id.zone_name).text.toString() == "Europe/Paris" }
    }

    @Test
    fun renamingASpeakerShowsItsNewNameOnDetailsAndTheAccountTab() {
        val main = signIn("13700000002", "hall-1" to "Hall")
        val (details, intent) = details(main, "Hall")
        val (edit, asked) = rename(details, "Hallway")
        // The page finishing after save means the new alias was accepted and sent.
        AppDriver.await("renamed") { edit.isFinishing }
        assertEquals("Hallway", cloud.speakers["13700000002"]!!.single().getString("alias"))
        // The name updates as soon as the result arrives, with no wait, so the result intent
        // itself carries the new name.
        shadowOf(details).receiveResult(asked, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Hallway", details.findViewById<TextView>(R.id.device_name).text.toString())
        // Pressing back sets the details' result, which is passed to main so its card reloads.
        details.onBackPressed()
        shadowOf(main).receiveResult(intent, shadowOf(details).resultCode, null)
        AppDriver.await("card renamed") { card(main, "Hallway") }
    }

    @Test
    fun renameRefusesAnEmptyName() {
        val (details, _) = details(signIn("13700000003", "loft-1" to "Loft"), "Loft")
        val (edit, _) = rename(details, "")
        assertEquals("设备名称不能为空", AppDriver.toast())
        // The page stays open and no alias request is sent for an empty name.
        assertTrue(!edit.isFinishing && !asked("/web/user_devices/loft-1/alias"))
    }

    @Test
    fun renameRefusesANameOverThirtyCharacters() {
        // This alias is 32 characters long, two over the limit.
        val long = "Speaker in the second floor hall"
        val (details, _) = details(signIn("13700000004", "hall-2" to long), long)
        // Saving the prefilled 32-character alias triggers the length toast.
        val (edit, _) = rename(details, null)
        assertEquals("昵称不能超过30个字符", AppDriver.toast())
        assertTrue(!edit.isFinishing && !asked("/web/user_devices/hall-2/alias"))
        val field = edit.findViewById<EditText>(R.id.edt_device_name)
        field.setText(long)
        // Typing the same 32 characters keeps only 30, so the field caps input, while the
        // prefilled alias reached save uncut.
        assertEquals(30, field.text.length)
    }

    @Test
    fun pickingASpeakerStoresItBecomesThePushAliasAndFetchesItsMusicState() {
        val main = signIn("13700000005", "desk-1" to "Desk", "attic-1" to "Attic")
        AppDriver.await("speaker menu") { main.findViewById<View>(R.id.device_menu).takeIf { it.isShown } }.performClick()
        // The speaker menu opens a dialog whose device_list holds a row per bound speaker.
        AppDriver.clickText(ShadowDialog.getLatestDialog().findViewById(R.id.device_list), "Attic")
        assertEquals("attic-1", DevicesStorage.get(main).selectedItemId)
        // Waits until some registered push alias contains the picked device id.
        AppDriver.await("push alias") { cloud.pushAliases.values.any { "attic-1" in it } }
        AppDriver.await("music state") { asked("/web/music/control/attic-1/state") }
    }

    @Test
    fun anOfflineSpeakersRowOpensItsSetupWizard() {
        cloud.addUser("13700000006", "secret")
        // Marking the speaker offline makes its row show the offline part that leads to setup.
        cloud.bindSpeaker("13700000006", "shed-1", "client-smartconfig").put("status", "offline")
        val main = AppDriver.signIn(cloud, "13700000006")
        AppDriver.await("speaker menu") { main.findViewById<View>(R.id.device_menu).takeIf { it.isShown } }.performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.device_list)
        // The click goes to the row's offline_content view, not the whole row.
        AppDriver.await("row") { list.findViewHolderForAdapterPosition(0) }.itemView.findViewById<View>(R.id.offline_content).performClick()
        val wizard = AppDriver.await("wizard") { AppDriver.nextStarted() }
        assertEquals(WaitDeviceSmartConfigActivity::class.java.name, wizard.component!!.className)
        // The wizard receives a Product whose client id is the one the speaker was bound with.
        assertEquals("client-smartconfig", wizard.getParcelableExtra<Product>("product")!!.clientId)
    }
}
