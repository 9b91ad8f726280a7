package com.iflytek.home.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.main.SplashActivity
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudServer

/** Drives the app as a user would, from its start, against the cloud stand-in. */
object AppDriver {

    /** Runs the main looper until the condition holds; Retrofit answers on its own threads. */
    fun <T> await(what: String = "condition", condition: () -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()?.takeIf { it != false }?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun nextStarted(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Starts the activity the last started intent names, asserting its class. */
    fun <A : Activity> open(type: Class<A>, intent: Intent = await("start of ${type.simpleName}") { nextStarted() }): A {
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    fun click(dialog: DialogFragment, id: Int) {
        dialog.requireView().findViewById<TextView>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page's part of the login: posts the form to the stand-in; the redirect, or null. */
    fun postLogin(cloud: CloudServer, page: WebView, phone: String, password: String): String? {
        val url = shadowOf(page).lastLoadedUrl.toHttpUrl()
        val form = FormBody.Builder().add("phone", phone).add("password", password)
        listOf("client_id", "redirect_uri", "code_challenge").forEach { form.add(it, url.queryParameter(it)!!) }
        val client = OkHttpClient.Builder().followRedirects(false).build()
        return client.newCall(Request.Builder().url("${cloud.url}/oauth/login").post(form.build()).build())
            .execute().use { it.header("Location") }
    }

    /** Starts the app, agrees to the privacy page, signs in on the login page; the main screen. */
    fun signIn(cloud: CloudServer, phone: String = "13800000000", password: String = cloud.users[phone]!!): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (splash.supportFragmentManager.findFragmentByTag("privacy") as DialogFragment?)?.let { click(it, R.id.agree) }
        val login = open(com.iflytek.home.app.webview.SDKWebViewActivity::class.java)
        val page = login.findViewById<WebView>(R.id.web_view)
        val redirect = postLogin(cloud, page, phone, password)!!
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, redirect)
        return open(MainActivity::class.java)
    }

    fun dialog(activity: FragmentActivity, tag: String): DialogFragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    }

    /** The texts of the text views with this id under root, in layout order. */
    fun texts(root: View, id: Int): List<String> =
        if (root.id == id && root is TextView) listOf(root.text.toString())
        else (0 until ((root as? ViewGroup)?.childCount ?: 0)).flatMap { texts((root as ViewGroup).getChildAt(it), id) }
}
