/*
 * Exercises the profile screen, which is reached from the account tab's settings row, against a
 * local cloud that stores profiles and push bindings. The helpers sign a user in, open the profile
 * once its phone field shows the user, click rows, accept the latest alert and pick dates. Most
 * clicks are followed by idling the main looper, so that dialogs and posted work exist before the
 * next step reads them. The tests save gender, birthday and nickname and read them back after a
 * restart. They also cover refusing an empty nickname, rolling back a refused upload, turning push
 * off and logging out.
 */
package com.iflytek.home.app.main.account

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.await
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.R
import com.iflytek.home.app.main.SplashActivity
import com.iflytek.home.app.main.account.profile.NicknameActivity
import com.iflytek.home.app.main.account.profile.ProfileActivity
import com.iflytek.home.sdk.IFlyHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileTest : CloudTest() {
    /** Signs the user in and opens the profile from the account tab's settings row. */
    private fun profile(phone: String): ProfileActivity {
        cloud.addUser(phone, "secret")
        val tab = AppDriver.accountTab(AppDriver.signIn(cloud, phone))
        tab.requireView().findViewById<View>(R.id.item_settings).performClick()
        val profile = AppDriver.open(ProfileActivity::class.java)
        // The profile counts as loaded once its phone text equals the signed-in phone; tests only
        // touch the screen after that.
        await("the profile") { text(profile, R.id.phone) == phone }
        return profile
    }

    private fun text(profile: ProfileActivity, id: Int) = profile.findViewById<TextView>(id).text.toString()

    private fun click(id: Int, on: ProfileActivity) {
        on.findViewById<View>(id).performClick()
        // Idling the main looper lets any dialog or posted work that the click started appear
        // before the caller inspects the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This must be called right after a click that shows an alert, because it presses the positive
     * button of the most recently shown dialog.
     */
    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pickBirthday(profile: ProfileActivity, year: Int, month: Int, day: Int) {
        click(R.id.item_birthday, profile)
        // The birthday row is expected to show a dialog tagged DatePicker; the !! fails the test
        // if it is missing.
        val picker = AppDriver.dialog(profile, "DatePicker")!!.dialog as DatePickerDialog
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun genderBirthdayAndNicknameAreSavedAndShownAgainAfterARestart() {
        val phone = "13900000201"
        val profile = profile(phone)
        // The gender list's item at position 1 is expected to be stored as gender 2 and shown as
        // 女.
        click(R.id.item_gender, profile)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        await("gender saved") { cloud.profiles[phone]!!.optInt("gender") == 2 }
        // DatePickerDialog months start at zero, so year 1990, month 4, day 17 is stored as
        // 1990-05-17.
        pickBirthday(profile, 1990, 4, 17)
        await("birthday saved") { cloud.profiles[phone]!!.optString("birthday") == "1990-05-17" }

        click(R.id.item_nickname, profile)
        val nickname = AppDriver.open(NicknameActivity::class.java)
        nickname.findViewById<EditText>(R.id.edit_accountName).setText("Lin")
        nickname.findViewById<View>(R.id.save).performClick()
        await("nickname saved") { nickname.isFinishing }
        assertEquals("Lin", cloud.profiles[phone]!!.optString("nickname"))
        // The nickname screen was started for a result. Its result intent is handed back by hand
        // so that the profile applies it as it would on return.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivityForResult.intent, NicknameActivity.SUCCESS,
            shadowOf(nickname).resultIntent)
        assertEquals(listOf("Lin", "女", "1990-05-17"), listOf(R.id.nickname, R.id.gender, R.id.birthday).map { text(profile, it) })

        // A freshly built ProfileActivity has none of the first instance's state, so matching
        // texts prove the values are loaded again.
        val again = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        await("the profile after a restart") { listOf(R.id.nickname, R.id.gender, R.id.birthday).map { text(again, it) } == listOf("Lin", "女", "1990-05-17") }
    }

    @Test
    fun anEmptyNicknameIsNotSent() {
        val profile = profile("13900000202")
        click(R.id.item_nickname, profile)
        val nickname = AppDriver.open(NicknameActivity::class.java)
        nickname.findViewById<View>(R.id.clear).performClick()
        nickname.findViewById<View>(R.id.save).performClick()
        // Saving an empty nickname must only raise the toast: the screen stays open and nothing is
        // sent.
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast())
        assertFalse(nickname.isFinishing)
        // The nickname the cloud gave the new user is 0202, the phone's last four digits, and it
        // must be unchanged.
        assertEquals("0202", cloud.profiles["13900000202"]!!.getString("nickname"))
    }

    @Test
    fun aRefusedSaveRollsBackAndOffersARetry() {
        val phone = "13900000203"
        val profile = profile(phone)
        // The date 2999-01-01 (month 0 is January) is refused by the server. The screen must show
        // the upload-failure alert and keep the unset label, and no birthday may be stored.
        pickBirthday(profile, 2999, 0, 1)
        // Only an alert that is still showing counts; an older dismissed dialog is skipped.
        val failed = await("the failure dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        assertEquals("上传失败", failed.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("未设置", text(profile, R.id.birthday))
        assertFalse(cloud.profiles[phone]!!.has("birthday"))
    }

    @Test
    fun turningPushOffStoresItAndRestartsTheApp() {
        val profile = profile("13900000204")
        click(R.id.item_push, profile)
        positive()
        // The preference defaults to true when absent, so reading false proves the app wrote the
        // switch-off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(profile).getBoolean("pushServiceEnable", true))
        // Turning push off finishes the profile and starts the splash screen, restarting the app
        // flow.
        assertTrue(profile.isFinishing)
        assertEquals(SplashActivity::class.java.name, AppDriver.nextStarted()!!.component!!.className)
    }

    @Test
    fun logoutUnbindsPushAndReturnsToTheStartWhereTheUserSignsInAgain() {
        val phone = "13900000205"
        val profile = profile(phone)
        val userId = cloud.profiles[phone]!!.getString("user_id")
        // The test first waits for the push binding made at sign-in, so that the later unbound
        // check cannot pass just because no binding ever existed.
        await("push bound to the account") { cloud.pushAccounts.containsValue(userId) }
        click(R.id.item_logout, profile)
        positive()
        assertFalse(IFlyHome.isLogin())
        // Every activity on the tracked stack must be finishing, not only the profile, when logout
        // sends the user to the start.
        assertTrue(LifecycleController.get().activityStack.all { it.isFinishing })
        assertEquals(SplashActivity::class.java.name, AppDriver.nextStarted()!!.component!!.className)
        await("push unbound") { !cloud.pushAccounts.containsValue(userId) }
        // Signing in again after logout must succeed, showing that logout leaves the account
        // usable.
        AppDriver.signIn(cloud, phone)
        assertTrue(IFlyHome.isLogin())
    }
}
