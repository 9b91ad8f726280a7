/*
 * Walks AboutActivity, opened from the account tab: its version label, the update check against
 * the cloud's latestVersion, the two document links and the app agreement dialog. positive waits
 * for a showing alert dialog with the given title, presses its positive button and idles the main
 * looper. This lets a chain of dialogs be answered in the order the app shows them.
 */
package com.iflytek.home.app.main.account

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.iflytek.home.app.AppDriver
import com.iflytek.home.app.AppDriver.await
import com.iflytek.home.app.CloudTest
import com.iflytek.home.app.R
import com.iflytek.home.app.main.account.about.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AboutTest : CloudTest() {
    private fun positive(title: String) {
        // Matching both title and isShowing keeps the wait from acting on an earlier or already
        // dismissed dialog.
        val dialog = await("the dialog $title") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == title && it.isShowing } }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aboutShowsTheVersionChecksForUpdatesAndOpensThePages() {
        AppDriver.accountTab(AppDriver.signIn(cloud)).requireView().findViewById<View>(R.id.item_about).performClick()
        val about = AppDriver.open(AboutActivity::class.java)
        assertEquals("Version 2.6.1", about.findViewById<TextView>(R.id.app_version).text.toString())

        about.findViewById<View>(R.id.tv_check_update).performClick()
        // The cloud's latestVersion is not newer than 2.6.1 here, so the check ends in the
        // up-to-date toast.
        await("up to date") { ShadowToast.getTextOfLatestToast() == "已是最新版本" }

        // A newer release: its dialog, then (off Wi-Fi) the mobile-data warning, then the browser.
        cloud.latestVersion = cloud.latestVersion.put("version_number", "2.7.0")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("${cloud.url}/download/app.apk"))
        // Registering a resolver for exactly this VIEW intent lets the package manager find an
        // activity for the download link.
        shadowOf(about.packageManager).addResolveInfoForIntent(link, ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "browser"; name = "Browser" } })
        about.findViewById<View>(R.id.tv_check_update).performClick()
        positive("发现新版本")
        positive("正在使用移动网络，更新将消耗流量")
        val browser = AppDriver.nextStarted()!!
        // Comparing pairs checks action and URI in one assertion.
        assertEquals(Intent.ACTION_VIEW to link.data, browser.action to browser.data)

        about.findViewById<View>(R.id.user_agreement).performClick()
        // Both document links start an activity carrying the page in its "url" extra.
        assertEquals("https://docs.example/app_agreement.html", AppDriver.nextStarted()!!.getStringExtra("url"))
        about.findViewById<View>(R.id.privacy_policy).performClick()
        assertEquals("https://docs.example/app_privacypolicy.html", AppDriver.nextStarted()!!.getStringExtra("url"))

        about.findViewById<View>(R.id.app_agreement).performClick()
        AppDriver.click(AppDriver.dialog(about, "privacy")!!, R.id.agree)
        // After agreeing, no dialog with the "privacy" tag is left.
        assertNull(AppDriver.dialog(about, "privacy"))
    }
}
