package com.iflytek.home.app

import android.app.Activity
import android.app.Service
import android.content.ComponentName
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
import com.iflytek.home.app.main.account.AccountFragment
import com.iflytek.home.app.widget.NavigationView
import com.iflytek.home.sdk.webview.WebViewWrapper
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.CloudServer
import java.time.Duration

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

    /**
     * Starts the activity the last started intent names, asserting its class. As on a device, its
     * create, start and resume run in one go: nothing posted meanwhile (a network answer) runs
     * between them.
     */
    fun <A : Activity> open(type: Class<A>, intent: Intent = await("start of ${type.simpleName}") { nextStarted() }): A =
        start(type, intent).get()

    /** As open, and hands back the activity's controller, to take it to its end. */
    fun <A : Activity> start(type: Class<A>, intent: Intent = await("start of ${type.simpleName}") { nextStarted() }): ActivityController<A> {
        assertEquals(type.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(type, intent)
        shadowOf(Looper.getMainLooper()).runPaused { controller.setup() }
        shadowOf(Looper.getMainLooper()).idle()
        return controller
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

    /**
     * Each test's application is a new process: the app's process-wide singletons from an earlier
     * test (which hold its context and its speakers, or its screens as event subscribers) go.
     */
    fun newProcess() {
        com.iflytek.home.app.utils.DevicesStorage::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        org.greenrobot.eventbus.EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    /** Starts the app, agrees to the privacy page, signs in on the login page; the main screen. */
    fun signIn(cloud: CloudServer, phone: String = "13800000000", password: String = cloud.users[phone]!!): MainActivity {
        newProcess()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (splash.supportFragmentManager.findFragmentByTag("privacy") as DialogFragment?)?.let { click(it, R.id.agree) }
        val login = open(com.iflytek.home.app.webview.SDKWebViewActivity::class.java)
        val page = login.findViewById<WebView>(R.id.web_view)
        val redirect = postLogin(cloud, page, phone, password)!!
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, redirect)
        return open(MainActivity::class.java)
    }

    /** The texts of the shown text views under a view, in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The text of the last toast, a plain one or one in the app's own toast view. */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast()

    /** The main screen's account tab, shown. */
    fun accountTab(main: MainActivity): AccountFragment {
        main.findViewById<NavigationView>(R.id.navigation).onItemClick(R.id.account_content)
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.fragments.filterIsInstance<AccountFragment>().single()
    }

    /** As await, but the main looper's clock moves on by step each time (delays and animations pass). */
    fun <T> awaitTime(what: String, step: Duration = Duration.ofMillis(500), condition: () -> T?): T {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(step)
            condition()?.takeIf { it != false }?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private val services = HashMap<String, Service>()

    /** Creates the app's service as the system would; binds to it get its binder (see deliverStarts). */
    fun <S : Service> runService(type: Class<S>): S {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(type)
        val intent = Intent(app, type)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, ComponentName(app, type), service.onBind(intent))
        services[type.name] = service
        return service
    }

    /** Hands each intent the app started a service with to that running service, in order. */
    fun deliverStarts() {
        while (true) {
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
            services[intent.component?.className]?.onStartCommand(intent, 0, 0)
        }
    }

    /**
     * Waits until the app's push connection is bound to the account or alias given at the stand-in,
     * with no rebinding under way (the app drops its aliases before it adds one).
     */
    fun awaitPush(cloud: CloudServer, target: String) = await("push bound to $target") {
        val binds = cloud.requests.count { it.path == "/push/bind" }
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        binds == cloud.requests.count { it.path == "/push/bind" } &&
            cloud.pushSockets.keys.any { cloud.pushAccounts[it] == target || cloud.pushAliases[it]?.contains(target) == true }
    }

    fun dialog(activity: FragmentActivity, tag: String): DialogFragment? {
        shadowOf(Looper.getMainLooper()).idle()
        return activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?
    }

    /** The first view under root (itself included) that matches. */
    fun find(root: View, match: (View) -> Boolean): View? =
        if (match(root)) root else (root as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), match) }
        }

    /** Clicks where a user sees text under root: the nearest view around it that takes clicks. */
    fun clickText(root: View, text: String) {
        var view: View? = await("\"$text\" shown") { find(root) { it is TextView && it.isShown && it.text.toString() == text } }
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What a page does: calls the bridge as `IFlyHomeBridge.callHandler(name, data, callbackId)`. */
    fun send(page: WebView, name: String, data: String?, callbackId: String? = null) =
        (shadowOf(page).getJavascriptInterface(WebViewWrapper.BRIDGE_NAME) as WebViewWrapper).callHandler(name, data, callbackId)

    /**
     * Runs the main looper task by task until what the app ran in the page since the call (scripts
     * and javascript: loads, in order) satisfies until; what it ran.
     */
    fun heard(page: WebView, until: (List<String>) -> Boolean): List<String> {
        val looper = shadowOf(Looper.getMainLooper())
        val seen = mutableListOf<String>()
        var script = shadowOf(page).lastEvaluatedJavascript
        var url = shadowOf(page).lastLoadedUrl
        repeat(300) {
            while (!looper.isIdle) {
                looper.runOneTask()
                shadowOf(page).lastEvaluatedJavascript.takeIf { it !== script }?.let { script = it; seen += it }
                shadowOf(page).lastLoadedUrl.takeIf { it !== url }?.let { url = it; seen += it }
            }
            if (until(seen)) return seen
            Thread.sleep(20)
        }
        throw AssertionError("the page heard only $seen")
    }

    /** The texts of the text views with this id under root, in layout order. */
    fun texts(root: View, id: Int): List<String> =
        if (root.id == id && root is TextView) listOf(root.text.toString())
        else (0 until ((root as? ViewGroup)?.childCount ?: 0)).flatMap { texts((root as ViewGroup).getChildAt(it), id) }
}
