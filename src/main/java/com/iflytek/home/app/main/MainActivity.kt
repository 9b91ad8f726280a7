/*
 * Runs the app's main screen after login: it hosts five tab fragments switched by a bottom
 * navigation view, checks for a newer app version and checks whether the user has any devices.
 * onCreate sends a logged-out user to SplashActivity before anything else runs. Next it binds a
 * push account from the server's user profile, or from the cached one. Then it builds or recovers
 * the tab fragments, and only after that starts the version and device requests, whose callbacks
 * act on the dialogue fragment. A forced update shows a dialog that cannot be dismissed and leaves
 * the app when declined.
 */
package com.iflytek.home.app.main

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.R
import com.iflytek.home.app.api.UpdateApi
import com.iflytek.home.app.api.UserApi
import com.iflytek.home.app.main.account.AccountFragment
import com.iflytek.home.app.main.dialogue.DialogueFragment
import com.iflytek.home.app.main.home.RootHomeFragment
import com.iflytek.home.app.main.music.RootMusicFragment
import com.iflytek.home.app.main.skill.RootSkillFragment
import com.iflytek.home.app.model.DeviceListV1
import com.iflytek.home.app.model.LatestVersion
import com.iflytek.home.app.model.UserInfo
import com.iflytek.home.app.model.VersionBody
import com.iflytek.home.app.push.SimpleCommonCallback
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.NetworkUtils
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.NavigationView
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback
import com.iflytek.home.sdk.callback.ResponseCallback
import me.yokeyword.fragmentation.DefaultHorizontalAnimator
import me.yokeyword.fragmentation.FragmentAnimator
import me.yokeyword.fragmentation.SupportActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : SupportActivity() {
    private var dialogueFragment: DialogueFragment? = null
    private var rootHomeFragment: RootHomeFragment? = null
    private var rootMusicFragment: RootMusicFragment? = null
    private var accountFragment: AccountFragment? = null
    private var rootSkillFragment: RootSkillFragment? = null
    private lateinit var storage:DevicesStorage
    /**
     * Maps a navigation tag to its tab fragment. Home, skill and music require a login: without
     * one the login flow opens and the current tab stays shown. Dialogue and account open with no
     * login check. An unknown tag, or a missing dialogue fragment, is ignored.
     */
    private val onNavigationItemClickListener = object : NavigationView.OnNavigationItemClickListener {
        override fun onNavigationItemClick(tag: String) {
            val fragment = when (tag) {
                "dialogue" -> dialogueFragment ?: return
                "home" -> {
                    if (!IFlyHome.isLogin()) {
                        openLogin()
                        return
                    }
                    rootHomeFragment
                }
                "skill"->{
                    if (!IFlyHome.isLogin()) {
                        openLogin()
                        return
                    }
                    rootSkillFragment
                }

                "music" -> {
                    if (!IFlyHome.isLogin()) {
                        openLogin()
                        return
                    }
                    rootMusicFragment
                }
                "account" -> accountFragment
                else -> return
            }

            // Shows the chosen root fragment and hides the one shown before, so each tab keeps its
            // own state instead of being rebuilt.
            showHideFragment(fragment)
        }

    }

    /**
     * Queries the server only when local storage holds no devices. A network failure is only
     * logged.
     */
    private fun checkDeviceData(){
        val deviceList = storage.getDeviceList();
        if (deviceList.isNullOrEmpty()) {
            IFlyHome.getUserDevices(object : ResponseCallback {
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                }

                override fun onResponse(response: Response<String>) {
                    if (!response.isSuccessful) {
                        return
                    }
                    val json = response.body()
                    // An empty body and malformed JSON both end up as null, which the check below
                    // treats the same as an empty device list.
                    val deviceListV1 = if (!TextUtils.isEmpty(json)) {
                        try {
                            Gson().fromJson(json, DeviceListV1::class.java) as DeviceListV1
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    }
                    val devices = deviceListV1?.devices
                    if (devices.isNullOrEmpty()) {
                        // The account tab is selected only while this activity is on top, so a
                        // late response does not change tabs behind another screen.
                        val top = LifecycleController.get().currentActivity
                        if (top is MainActivity) {
                            findViewById<NavigationView>(R.id.navigation).onItemClick(R.id.account_content)
                            dialogueFragment?.onDeviceEmpty()
                        }
                    }
                }
            })
        }
    }

    /**
     * Checks the version once at startup. The dialogue fragment loads its devices unless a forced
     * update is pending, and that includes the case where the check itself fails. A non-forced
     * update shows no dialog here.
     */
    private fun getLatestVersion() {
        val body = VersionBody("2.6.1")
        getUpdateApi()?.getLatestVersion(body)?.enqueue(object : Callback<LatestVersion> {
            override fun onFailure(call: Call<LatestVersion>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(call: Call<LatestVersion>, response: Response<LatestVersion>) {
                val version = response.body()
                if (!response.isSuccessful || version == null) {
                    dialogueFragment?.also {
                        dialogueFragment?.loadDevices()
                    }
                    return
                }
                if (version.isForce) {
                    showUpdateDialog(version.isForce, version.downloadLink)
                } else {
                    dialogueFragment?.also {
                        dialogueFragment?.loadDevices()
                    }
                }
            }

        })
    }

    /**
     * Stores the app version string in default preferences on every call. When push is enabled
     * (the default when unset), it fetches the user profile and binds the push account to the user
     * id.
     */
    private fun getProfile() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        val editor = sharedPreferences.edit()
        editor.putString("appVersion", "2.6.1")
        editor.apply()
        val pushServiceEnable = sharedPreferences.getBoolean("pushServiceEnable", true)
        if (pushServiceEnable) {
            HomeApplication.from(this).createApi(UserApi::class.java)?.getUserInfo()?.enqueue(object : Callback<UserInfo> {
                override fun onFailure(call: Call<UserInfo>?, t: Throwable?) {
                }

                override fun onResponse(call: Call<UserInfo>?, response: Response<UserInfo>?) {
                    val user = response?.body()
                    // A null body covers both unsuccessful HTTP responses and empty bodies, so the
                    // profile cached by an earlier call is used instead. If nothing is cached,
                    // Gson returns null for the null string, and the fallback id is bound.
                    if (null == user) {
                        val userInfoStr = sharedPreferences.getString("userInfo", null)
                        val userInfo = Gson().fromJson(userInfoStr, UserInfo::class.java)
                        if (userInfo?.userId.isNullOrEmpty()) {
                            // no user id known: bind the shared fallback account
                            val user_id = "00000000-0000-0000-0000-000000000000"
                            val pushService = PushServiceFactory.getCloudPushService()
                            pushService.bindAccount(user_id, SimpleCommonCallback())
                        } else {
                            val pushService = PushServiceFactory.getCloudPushService()
                            pushService.bindAccount(userInfo?.userId, SimpleCommonCallback())
                        }
                    } else {
                        // Caches the fresh profile as JSON so a later failed response can still
                        // bind the same user id.
                        sharedPreferences.edit().putString("userInfo", Gson().toJson(user)).apply()
                        if (user.userId.isNullOrEmpty()) {
                            val user_id = "00000000-0000-0000-0000-000000000000"
                            val pushService = PushServiceFactory.getCloudPushService()
                            pushService.bindAccount(user_id, SimpleCommonCallback())
                        } else {
                            val pushService = PushServiceFactory.getCloudPushService()
                            pushService.bindAccount(user.userId, SimpleCommonCallback())
                        }
                    }
                }

            })
        }
    }

    private fun getUpdateApi() =
        HomeApplication.from(this).createApi(UpdateApi::class.java)

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The login check runs before setContentView, so a logged-out user never sees this layout
        // and no requests are started.
        if (!IFlyHome.isLogin()) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
            return
        }
        getProfile()

        // Lets content draw under the status bar. On API 23 and above the light status bar flag
        // also switches the status bar icons to dark.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_main)
        findViewById<NavigationView>(R.id.navigation)
            .setOnNavigationItemClickListener(onNavigationItemClickListener)
        storage = DevicesStorage.get(this)
        // A DialogueFragment that is already present means the fragment manager kept the
        // fragments, so all five are looked up rather than created twice.
        val dialogueFragment = findFragment(DialogueFragment::class.java)
        if (null == dialogueFragment) {
            this.dialogueFragment = DialogueFragment()
            this.rootHomeFragment = RootHomeFragment()
            this.rootMusicFragment = RootMusicFragment()
            this.accountFragment = AccountFragment()
            this.rootSkillFragment = RootSkillFragment()
            // Index 0 makes the dialogue fragment the one shown first. The other four are added
            // but hidden.
            loadMultipleRootFragment(
                R.id.fragment,
                0,
                this.dialogueFragment,
                this.rootHomeFragment,
                this.rootSkillFragment,
                this.rootMusicFragment,
                this.accountFragment
            )
        } else {
            this.dialogueFragment = dialogueFragment
            this.rootHomeFragment = findFragment(RootHomeFragment::class.java)
            this.rootMusicFragment = findFragment(RootMusicFragment::class.java)
            this.accountFragment = findFragment(AccountFragment::class.java)
            this.rootSkillFragment = findFragment(RootSkillFragment::class.java)
        }

        // These requests start only after the fragment fields are set, because their callbacks
        // call into dialogueFragment.
        getLatestVersion()
        checkDeviceData()
    }

    /**
     * Wipes everything super just saved, fragment state included, so a recreated activity starts
     * from an empty bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    /**
     * Runs when the activity is brought back with a new intent. It refreshes account data and
     * re-checks the version with error reporting. It also sends the user back to the splash screen
     * if the login has ended.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        this.accountFragment?.refreshData()
        loopGetLatestVersion()
        if (!IFlyHome.isLogin()) {
            startActivity(Intent(this, SplashActivity::class.java))
            finish()
        }
    }

    override fun onBackPressedSupport() {
        val fragmentManager = supportFragmentManager
        // Pops a pushed fragment first. With an empty back stack, finishAffinity closes this
        // activity and every activity below it in the same task with the same affinity.
        if (fragmentManager.backStackEntryCount > 0) {
            pop()
        } else {
            ActivityCompat.finishAffinity(this)
        }
    }

    override fun onCreateFragmentAnimator(): FragmentAnimator {
        return DefaultHorizontalAnimator()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 10323) {
            finish()
        }
    }

    fun goToUpdate(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no installed app can handle the view intent, nothing happens.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * Checks the version when the activity is re-entered. On a network failure, or on a response
     * with no usable body, the dialogue fragment shows an error. An unsuccessful response also
     * retries once through getLatestVersion, which then makes the dialogue fragment load its
     * devices.
     */
    private fun loopGetLatestVersion() {
        val body = VersionBody("2.6.1")
        getUpdateApi()?.getLatestVersion(body)?.enqueue(object : Callback<LatestVersion> {
            override fun onFailure(call: Call<LatestVersion>, t: Throwable) {
                t.printStackTrace()
                dialogueFragment?.showError()
            }

            override fun onResponse(call: Call<LatestVersion>, response: Response<LatestVersion>) {
                val version = response.body()
                if (!response.isSuccessful || version == null) {
                    getLatestVersion()
                    dialogueFragment?.showError()
                    return
                }
                if (version.isForce) {
                    showUpdateDialog(version.isForce, version.downloadLink)
                }
            }

        }
        )
    }

    /**
     * The login SDK asks this callback to open each page it needs. Every page type opens in
     * SDKWebViewActivity with a slide-in transition, and the callback reports true. The success
     * and failure callbacks do nothing, so any follow-up happens elsewhere.
     */
    private fun openLogin() {
        IFlyHome.openLogin(object : IFlyHomeLoginCallback {
            override fun openNewPage(type: String): Boolean {
                val intent = Intent(this@MainActivity, SDKWebViewActivity::class.java)
                intent.putExtra("tag", type)
                intent.putExtra("from_bottom", true)
                startActivity(intent)
                overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit)
                return true
            }

            override fun onLoginSuccess() {

            }

            override fun onLoginFailed(code: Int, error: Throwable?) {

            }
        })
    }

    /**
     * Warns before downloading over a phone network. When force is true, declining exits the app,
     * and the dialog cannot be cancelled with back or an outside tap.
     */
    fun showNetworkTipsDialog(url: String, force: Boolean) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.update_tips)
        builder.setMessage(R.string.update_with_phone_network)
        builder.setNegativeButton(R.string.cancel_update, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (force) {
                    LifecycleController.get().exitApp()
                }
            }
        })
        builder.setPositiveButton(R.string.continue_update, null)
        val dialog = builder.create()
        // The positive click handler is attached after show so it replaces the default one, which
        // would always dismiss the dialog. That way a forced dialog stays open after the update
        // link is launched.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog2: DialogInterface?) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    if (!force) {
                        dialog.dismiss()
                    }
                    goToUpdate(url)

                }
            }

        })
        dialog.setCancelable(!force)
        dialog.show()
    }

    /**
     * Offers the update. On Wi-Fi the positive button opens the link right away. On any other
     * network this dialog closes and showNetworkTipsDialog asks again, keeping the same force
     * setting.
     */
    private fun showUpdateDialog(force: Boolean, url: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.has_new_version)
        builder.setMessage(R.string.version_update_msg)
        builder.setNegativeButton(R.string.cancel_update, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (force) {
                    LifecycleController.get().exitApp()
                }
            }
        })
        builder.setPositiveButton(R.string.go_to_update, null)
        val dialog = builder.create()
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialog2: DialogInterface?) {
                // As in showNetworkTipsDialog, the handler is attached in onShow so a forced
                // dialog is not closed by the Wi-Fi path.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    if (!force) {
                        dialog.dismiss()
                    }
                    if (NetworkUtils.isWifi(this@MainActivity)) {
                        goToUpdate(url)
                    } else {
                        dialog.dismiss()
                        showNetworkTipsDialog(url, force)
                    }
                }
            }

        })
        // A forced update cannot be cancelled with back or an outside tap, leaving only the two
        // buttons.
        dialog.setCancelable(!force)
        dialog.show()
    }

    companion object {
        private const val KEY_PRIVACY = "privacy"
    }
}
