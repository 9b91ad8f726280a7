/*
 * Shows and edits the signed-in user's profile: nickname, gender, birthday and phone, plus a
 * push-notification switch, logout and account clearing. The profile comes from the launching
 * intent, or else from a network fetch that falls back to a JSON copy cached in default shared
 * preferences. Edits change `userInfo` in place after a copy is saved to `oldUserInfo`, then
 * `uploadProfile` sends them. A failed upload puts the copy back, and a successful one turns the
 * current values into the new copy. Turning push on or off, logging out and clearing data all end
 * by exiting the app's activities and restarting at the splash screen.
 */
package com.iflytek.home.app.main.account.profile

import android.annotation.SuppressLint
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment

import com.alibaba.sdk.android.push.CloudPushService
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.R
import com.iflytek.home.app.api.UserApi
import com.iflytek.home.app.main.SplashActivity
import com.iflytek.home.app.model.UserInfo
import com.iflytek.home.app.push.SimpleCommonCallback
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ScreenUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.widget.DatePickerDialog
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.app.widget.ProgressDialog
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.IFlyHomeLogoutCallback
import com.iflytek.home.sdk.callback.ResponseCallback

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Screen listing the profile items and handling their taps; it returns the possibly edited profile
 * to its caller on back.
 */
@ParallaxBack
class ProfileActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Default shared preferences holding the push flag, the cached profile JSON and the access
     * token; set in onCreate before any use.
     */
    private lateinit var pref: SharedPreferences

    private var userApi: UserApi? = null

    /**
     * Profile being shown and edited; edits change this object in place, so it can differ from
     * what the server holds until an upload succeeds.
     */
    private var userInfo: UserInfo? = null

    /**
     * Copy of the last profile known to match the server; a failed upload restores `userInfo` from
     * it.
     */
    private var oldUserInfo: UserInfo? = null

    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 改变系统状态栏颜色
        val window = window
        val decorView = window.decorView
        // Lets the layout draw under the status bar. On API 23 and later the light-status-bar flag
        // is added so its icons stay readable on a light background.
        decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_profile)

        pref = PreferenceManager.getDefaultSharedPreferences(this)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)

        findViewById<LinearLayout>(R.id.item_nickname).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.item_gender).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.item_birthday).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.item_phone).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.item_logout).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.item_clear_account).setOnClickListener(this)

        // 设备推送状态
        val pushServiceEnable = pref.getBoolean("pushServiceEnable", true)
        findViewById<LinearLayout>(R.id.item_push).setOnClickListener {
            updatePushState(pushServiceEnable)
        }
        val switch = findViewById<SwitchCompat>(R.id.switch_push_btn)
        switch.isChecked = pushServiceEnable

        userInfo = intent.getParcelableExtra("user_info")
        // Built field by field so that later in-place edits to `userInfo` leave this copy
        // untouched.
        userInfo?.let {
            this@ProfileActivity.oldUserInfo = UserInfo(
                it.nickname,
                it.avatar,
                it.gender,
                it.birthday,
                it.phone,
                it.userId,
                it.vipExpiredAt,
                it.isVip
            )
        }
        // With no profile passed in, a spinner shows until `getProfile` fills the screen or gives
        // up.
        if (userInfo == null) {
            showProgressDialog()
            getProfile()
        } else {
            updateUserInfoUI()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only result code 1 with a `userInfo` extra replaces the profile; any other result from
        // the nickname screen leaves it as it was.
        if (requestCode == MODIFY_NICKNAME) {
            data?.let {
                when (resultCode) {
                    1 -> {
                        it.getParcelableExtra<UserInfo>("userInfo")?.let { info ->
                            userInfo = info
                            updateUserInfoUI()
                        }
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    fun updateUserInfoUI() {
        // Network callbacks can arrive after the activity is gone; this check avoids touching its
        // views then.
        if (this.isDestroyed) return
        userInfo?.let {
            findViewById<TextView>(R.id.nickname).text =
                if (it.nickname.isNullOrEmpty()) getString(R.string.please_modify_your_nickname) else it.nickname
            // `gender` is used directly as an index into `gender_array`, so it must stay within
            // the array's bounds; 0 selects the first entry.
            findViewById<TextView>(R.id.gender).text = resources.getStringArray(R.array.gender_array)[it.gender]
            findViewById<TextView>(R.id.birthday).text = if (it.birthday.isNullOrEmpty()) "未设置" else it.birthday
            findViewById<TextView>(R.id.phone).text = it.phone
        }
    }

    fun uploadProfile(info: UserInfo?) {
        val json = JsonObject()
        // Only filled fields are sent: a non-empty nickname, a gender above 0 and a non-empty
        // birthday. An unset gender of 0 is therefore never uploaded.
        if (!info?.nickname.isNullOrEmpty()) {
            json.addProperty("nickname", info?.nickname)
        }
        info?.let {
            if (it.gender > 0) {
                json.addProperty("gender", info?.gender)
            }
        }
        if (!info?.birthday.isNullOrEmpty()) {
            json.addProperty("birthday", info?.birthday)
        }
        getUserApi()?.putUserInfo(
            RequestBody.create("application/json".toMediaTypeOrNull(), json.toString())
        )?.enqueue(object : Callback<UserInfo> {
            override fun onResponse(call: Call<UserInfo>, response: Response<UserInfo>?) {
                dismissProgressDialog()
                if (response?.code() == 200) {
                    Toast.makeText(this@ProfileActivity, R.string.profile_modified, Toast.LENGTH_SHORT).show()
                    // 标记早已更新过一次成功的
                    this@ProfileActivity.userInfo?.let {
                        // The upload succeeded, so the current profile becomes the new rollback
                        // point.
                        this@ProfileActivity.oldUserInfo = UserInfo(
                            it.nickname,
                            it.avatar,
                            it.gender,
                            it.birthday,
                            it.phone,
                            it.userId,
                            it.vipExpiredAt,
                            it.isVip
                        )
                    }
                    updateUserInfoUI()
                } else {
                    // A non-200 reply counts as failure. The profile goes back to the last
                    // server-confirmed copy, and the screen still shows the old values because the
                    // view is refreshed only on success.
                    this@ProfileActivity.userInfo = this@ProfileActivity.oldUserInfo
                    if (isFinishing || isDestroyed) return

                    AlertDialog.Builder(this@ProfileActivity)
                        .setTitle(R.string.tips)
                        .setMessage(R.string.upload_failed)
                        .setPositiveButton(android.R.string.ok, null)
                        .setNegativeButton(R.string.retry) { _, _ ->
                            showProgressDialog()
                            // Retry puts the edited object back as the current profile before
                            // sending it again, so the edit is not lost after the rollback.
                            this@ProfileActivity.userInfo = info
                            uploadProfile(info)
                        }
                        .show()
                }
            }

            override fun onFailure(call: Call<UserInfo>, t: Throwable) {
                dismissProgressDialog()
                this@ProfileActivity.userInfo = this@ProfileActivity.oldUserInfo
                if (isFinishing || isDestroyed) return
                AlertDialog.Builder(this@ProfileActivity)
                    .setTitle(R.string.tips)
                    .setMessage(getString(R.string.upload_failed))
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(R.string.retry) { _, _ ->
                        showProgressDialog()
                        this@ProfileActivity.userInfo = info
                        uploadProfile(info)
                    }
                    .show()
            }
        })
    }

    override fun onBackPressed() {
        Intent().apply {
            putExtra("user_info", userInfo)
            // Hands the current profile back to the caller under `user_info` with result code
            // 1001, including edits whose upload failed.
            setResult(1001, this)
        }
        super.onBackPressed()
    }

    override fun onClick(view: View?) {
        var builder: AlertDialog.Builder? = null
        when (view?.id) {
            R.id.item_nickname -> {
                val intent = Intent(this, NicknameActivity::class.java)
                intent.putExtra("userInfo", userInfo)
                startActivityForResult(intent, MODIFY_NICKNAME)
            }
            R.id.item_gender -> {
                val genderArray = resources.getStringArray(R.array.gender_array)
                // Drops entry 0, so the choices are entries 1 onward. The checked index is gender
                // minus one: gender 0 gives -1, meaning no choice is marked. Picking position
                // `which` stores `which + 1`; for example, the second choice stores gender 2.
                val items = Array(genderArray.size - 1) { genderArray[it + 1] }
                builder = AlertDialog.Builder(this)
                    .setTitle(R.string.gender)
                    .setSingleChoiceItems(items, (userInfo?.gender ?: 0) - 1) { dialog, which ->
                        userInfo?.let {
                            // Snapshot taken before the in-place change below, so a failed upload
                            // can undo it.
                            this@ProfileActivity.oldUserInfo = UserInfo(
                                it.nickname,
                                it.avatar,
                                it.gender,
                                it.birthday,
                                it.phone,
                                it.userId,
                                it.vipExpiredAt,
                                it.isVip
                            )
                        }
                        userInfo?.gender = which + 1
                        uploadProfile(userInfo)
                        dialog.dismiss()
                    }
            }
            R.id.item_birthday -> {
                val dialog = DatePickerDialog()
                dialog.arguments = Bundle().apply {
                    // The calendar is created only when a profile exists. Without one no arguments
                    // are set, and the picker falls back to its own default date.
                    var calendar: Calendar? = null
                    userInfo?.let {
                        calendar = Calendar.getInstance()
                    }
                    userInfo?.let {
                        it.birthday?.run {
                            if (isNotEmpty()) {
                                // Birthday must be in yyyy-MM-dd form. For example, "1990-05-12"
                                // puts year 1990, month 4 (Calendar months start at 0) and day 12
                                // into the arguments.
                                calendar?.time = parseFormatDate(this)
                            }
                        }
                    }
                    calendar?.run {
                        putInt("year", get(Calendar.YEAR))
                        putInt("month", get(Calendar.MONTH))
                        putInt("day", get(Calendar.DAY_OF_MONTH))
                    }
                }
                dialog.setOnDateSet(object : android.app.DatePickerDialog.OnDateSetListener {
                    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
                        val calendar = Calendar.getInstance()
                        // The time is set to midnight so that only the date matters. For example,
                        // the picker values (2000, 0, 5) are formatted below as "2000-01-05".
                        calendar.set(
                            year,
                            month,
                            dayOfMonth,
                            0,
                            0,
                            0
                        )
                        userInfo?.let {
                            this@ProfileActivity.oldUserInfo = UserInfo(
                                it.nickname,
                                it.avatar,
                                it.gender,
                                it.birthday,
                                it.phone,
                                it.userId,
                                it.vipExpiredAt,
                                it.isVip
                            )
                        }
                        userInfo?.birthday = getFormatDate(calendar)
                        uploadProfile(userInfo)
                    }
                })
                dialog.show(supportFragmentManager, "DatePicker")
            }
            R.id.item_logout -> {
                builder = AlertDialog.Builder(this)
                    .setTitle(R.string.exit_login)
                    .setMessage(R.string.exit_login_message)
                    .setPositiveButton(android.R.string.yes) { _, _ -> logout() }
            }
            R.id.item_phone -> {
                Toast.makeText(this, R.string.phone_cannot_be_modified_now, Toast.LENGTH_SHORT).show()
            }
            R.id.item_clear_account -> {
                startActivity(Intent(this, ClearAccountActivity::class.java))
            }
            else -> {
            }
        }
        // Only the gender and logout branches create a builder. Both get a cancel button here and
        // are shown in a single place.
        builder?.setNegativeButton(android.R.string.cancel, null)?.show()
    }

    /**
     * 推送服务的开启和关闭
     */
    private fun updatePushState(pushState: Boolean) {
        // `pushState` is the value read in onCreate. When push is on, the user must confirm
        // turning it off. When it is off, it is turned on at once. Either way the app restarts so
        // the new setting is applied.
        if (pushState) {
            AlertDialog.Builder(this)
                .setTitle("关闭推送")
                .setMessage("注意，关闭推送后将无法及时收到设备的绑定或者解绑的状态，需用户手动刷新")
                .setPositiveButton("确定") { _, _ ->
                    toast("推送已关闭，重启应用中")
                    pref.edit().putBoolean("pushServiceEnable", false).apply()
                    reopenApp()
                }
                .setNegativeButton("取消") { _, _ ->
                    val switch = findViewById<SwitchCompat>(R.id.switch_push_btn)
                    // Cancelling sets the switch back to on, since push stays enabled.
                    switch.isChecked = true
                }
                .show()
        } else {
            pref.edit().putBoolean("pushServiceEnable", true).apply()
            toast("推送已打开，重启应用中")
            reopenApp()
        }
    }

    private fun logout() {
        IFlyHome.logout(object : IFlyHomeLogoutCallback {
            override fun onLogoutSuccess() {
                // The local session data is cleared only after the SDK reports a successful
                // logout. A failure only shows a message.
                clearData()
            }

            override fun onLogoutFailed(e: Throwable?) {
                e?.printStackTrace()
                this@ProfileActivity.toast("退出登录失败")
            }
        })
    }

    private fun clearData() {
        // Removes the cached profile and the account-binding flag. The access token key is not
        // removed here.
        pref.edit().also {
            it.remove("userInfo")
            it.remove("has_bind_account")
        }.apply()
        // The push account and alias are unbound only when push is enabled, because they are bound
        // only then.
        if (pref.getBoolean("pushServiceEnable", true)) {
            // 解除阿里云推送的账号绑定和别名
            val cloudPushService: CloudPushService = PushServiceFactory.getCloudPushService()
            val callback = SimpleCommonCallback()
            cloudPushService.unbindAccount(callback)
            cloudPushService.removeAlias(null, callback)
        }
        // Clears the locally stored device list.
        DevicesStorage.get(this).saveDevices(null)

        this@ProfileActivity.toast("退出登录成功")
        // Closes every tracked activity before the splash screen starts a fresh session; `finish`
        // also closes this one.
        LifecycleController.get().exitApp()
        startActivity(Intent(this@ProfileActivity, SplashActivity::class.java))
        finish()
    }

    /**
     * Revokes the account through the SDK. On a successful response it shows a message and clears
     * local data the same way logout does. Failures are only printed.
     */
    private fun revokeAccount() {
        IFlyHome.revoke(object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    Toast.makeText(this@ProfileActivity, "账号已注销", Toast.LENGTH_SHORT).show()
                    clearData()
                }
            }
        })
    }

    private fun getProfile() {
        getUserApi()?.getUserInfo()?.let {
            it.enqueue(object : Callback<UserInfo> {
                override fun onResponse(call: Call<UserInfo>, response: Response<UserInfo>?) {
                    val body = response?.body()
                    // An empty body is treated by status. A 401 means the login expired: the
                    // stored token is removed and the screen closes. A 500 or higher closes the
                    // screen with a service message. Other codes just stop the spinner and leave
                    // the fields empty.
                    if (body == null) {
                        if (response?.code() == 401) {
                            Toast.makeText(this@ProfileActivity, "登录过期", Toast.LENGTH_SHORT).show()
                            pref.edit().remove("accessToken").apply()
                            onBackPressed()
                        } else if ((response?.code()
                                ?: throw NullPointerException()) >= 500) {
                            Toast.makeText(this@ProfileActivity, "服务暂时不可使用", Toast.LENGTH_SHORT).show()
                            onBackPressed()
                        }
                        dismissProgressDialog()
                    } else {
                        // A good profile is cached as JSON under `userInfo`, which the failure
                        // path and other readers can load later.
                        pref.edit().putString("userInfo", Gson().toJson(body)).apply()
                        userInfo = body
                        dismissProgressDialog()
                        updateUserInfoUI()
                    }
                }

                override fun onFailure(call: Call<UserInfo>, t: Throwable) {
                    // 请求失败，从 SharedPreference 中读
                    pref.getString("userInfo", null)?.let { userInfoJson ->
                        if (userInfoJson.isNotEmpty()) {
                            userInfo = Gson().fromJson(userInfoJson, UserInfo::class.java)
                        }
                    }
                    updateUserInfoUI()
                    dismissProgressDialog()
                }
            })
        }
    }

    fun showProgressDialog() {
        // A new dialog is created on each call. Overlapping calls replace the reference, so only
        // the newest dialog can be closed through `dismissProgressDialog`.
        progressDialog = ProgressDialog()
        progressDialog?.show(supportFragmentManager, "Progress")
    }

    fun dismissProgressDialog() {
        // State-loss dismissal lets this run from callbacks after the activity state is saved. It
        // does nothing when no dialog is held.
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
    }

    private fun reopenApp() {
        // Closes the tracked activities and starts the splash screen again, so settings read at
        // startup are read afresh.
        LifecycleController.get().exitApp()
        startActivity(Intent(this, SplashActivity::class.java))
    }

    /**
     * 初始化[UserApi]类
     */
    private fun getUserApi(): UserApi? {
        // Created on first use and reused afterwards.
        if (userApi == null) {
            userApi = HomeApplication.from(this).createApi(UserApi::class.java)
        }
        return userApi
    }

    private fun getFormatDate(calendar: Calendar): String {
        val calendarDate: Date = calendar.time
        // Same pattern as `parseFormatDate`, so a stored birthday reads back into the picker
        // unchanged.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return simpleDateFormat.format(calendarDate)
    }

    private fun parseFormatDate(date: String): Date {
        // Throws if the text does not match yyyy-MM-dd.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date)
    }

    /**
     * Builds an intent with extras asking for a square 1:1 crop at 320 by 320 pixels, with the
     * result returned in the intent data.
     */
    private fun getCropIntent(action: String, uri: Uri): Intent {
        return Intent(action).apply {
            setDataAndType(uri, "image/*")
            putExtra("crop", "true")
            putExtra("aspectX", 1)
            putExtra("aspectY", 1)
            putExtra("outputX", 320)
            putExtra("outputY", 320)
            putExtra("return-data", true)
        }
    }

    /**
     * 注销账号确认对话框
     */
    class ClearAccountDialog(private val onOkClickListener: () -> Unit) : DialogFragment() {

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            return inflater.inflate(R.layout.dialog_clear_account, container, false)
        }

        override fun onStart() {
            super.onStart()
            // Insets the dialog by 14% of the screen width on each side. For example, a screen
            // 1080 px wide gives 151 px of padding per side.
            val paddingPercentage = 0.14f

            val screenWidth = ScreenUtils.getWidth(context)
            val padding = screenWidth * paddingPercentage

            dialog?.run {
                // The window fills the width so that the padding below sets the dialog's visible
                // width.
                window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }

            dialog?.run {
                window?.decorView?.setPadding(padding.toInt(), 0, padding.toInt(), 0)
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // Removes the title bar and makes the window background transparent, so only the
            // inflated layout is visible.
            dialog?.run { requestWindowFeature(Window.FEATURE_NO_TITLE) }
            dialog?.run { window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) }
            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme)

            view.findViewById<View>(R.id.cancel).setOnClickListener {
                dismissAllowingStateLoss()
            }
            view.findViewById<View>(R.id.ok).setOnClickListener {
                onOkClickListener()
            }
        }
    }

    companion object {

        private const val TAG = "ProfileActivity"
        private const val PICK_IMAGE = 1001
        private const val CROP_IMAGE = 1002
        /**
         * Request code for the nickname editor, matched in onActivityResult.
         */
        private const val MODIFY_NICKNAME = 1003

    }

}
