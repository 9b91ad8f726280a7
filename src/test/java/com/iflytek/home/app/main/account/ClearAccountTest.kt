/*
 * Runs the account-closing flow under Robolectric against a local cloud server. Each test creates
 * a fresh user, signs in, goes from the account tab through the profile to the closing page, ticks
 * the rules and presses confirm. One test checks that a successful close removes the user from the
 * cloud, signs the app out and starts the splash screen. The other stops the server first and
 * checks that the account and the page both survive the failed request.
 */
package com.iflytek.home.app.main.account

import android.view.View
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.await
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.main.SplashActivity
import com.iflytek.home.app.main.account.profile.ClearAccountActivity
import com.iflytek.home.app.main.account.profile.ProfileActivity
import com.iflytek.home.sdk.IFlyHome
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.CloudServer

@RunWith(RobolectricTestRunner::class)
class ClearAccountTest : CloudTest() {
    /** Signs the user in and opens the closing page from the profile; the button is off until the rules are ticked. */
    private fun clearAccountPage(phone: String): ClearAccountActivity {
        cloud.addUser(phone, "secret")
        AppDriver.accountTab(AppDriver.signIn(cloud, phone)).requireView().findViewById<View>(R.id.item_settings).performClick()
        AppDriver.open(ProfileActivity::class.java).findViewById<View>(R.id.item_clear_account).performClick()
        val page = AppDriver.open(ClearAccountActivity::class.java)
        assertFalse(page.findViewById<View>(R.id.btn_ensure).isEnabled)
        page.findViewById<View>(R.id.knew_all_the_rules).performClick()
        assertTrue(page.findViewById<View>(R.id.btn_ensure).isEnabled)
        return page
    }

    @Test
    fun closingTheAccountForgetsTheUserAndReturnsToTheStart() {
        val phone = "13900000301"
        val page = clearAccountPage(phone)
        // Confirm is only enabled here because clearAccountPage already clicked the rules box and
        // asserted the change.
        page.findViewById<View>(R.id.btn_ensure).performClick()
        await("the account closed") { page.isFinishing }
        // A close must remove every trace of the phone in the cloud: its credentials, its profile
        // and any token that maps to it.
        assertFalse(cloud.users.containsKey(phone) || cloud.profiles.containsKey(phone) || cloud.tokens.containsValue(phone))
        assertFalse(IFlyHome.isLogin())
        assertEquals(SplashActivity::class.java.name, AppDriver.nextStarted()!!.component!!.className)
    }

    @Test
    fun anUnreachableCloudClosesTheProgressAndKeepsTheAccount() {
        val phone = "13900000302"
        val page = clearAccountPage(phone)
        // With the server stopped, the close request cannot be answered, so the page must close
        // its progress dialog and show the failure toast.
        cloud.stop()
        try {
            page.findViewById<View>(R.id.btn_ensure).performClick()
            await("the progress closed") { AppDriver.dialog(page, "Progress") == null }
            assertEquals("注销失败，请稍后再试", AppDriver.toast())
            assertTrue(IFlyHome.isLogin())
            assertFalse(page.isFinishing)
        } finally {
            // The finally block always starts a new server into the inherited cloud field, even
            // when an assertion above fails.
            cloud = CloudServer().start()
        }
    }
}
