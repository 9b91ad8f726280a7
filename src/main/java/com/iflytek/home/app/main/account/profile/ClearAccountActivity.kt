/*
 * Handles account deletion. The confirm button starts disabled and follows the checkbox, and
 * tapping the whole row toggles that checkbox. Confirming calls IFlyHome.revoke behind a progress
 * dialog. Only a successful response leads to clearData, which removes the stored login keys,
 * unbinds push if enabled, clears the cached devices, exits the app and restarts it at the splash
 * screen.
 */
package com.iflytek.home.app.main.account.profile

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.R
import com.iflytek.home.app.main.SplashActivity
import com.iflytek.home.app.push.SimpleCommonCallback
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.view.CircleCheckBox
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.app.widget.ProgressDialog
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import retrofit2.Call
import retrofit2.Response

@ParallaxBack
class ClearAccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_clear_account)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)
        //确保协议
        findViewById<LinearLayout>(R.id.knew_all_the_rules).setOnClickListener {
            findViewById<CircleCheckBox>(R.id.checkbox_knew_all_the_rules).apply {
                // Toggling here fires the change listener below, so the button state stays in step
                // with the checkbox.
                isChecked = !isChecked
            }
        }
        findViewById<CircleCheckBox>(R.id.checkbox_knew_all_the_rules).setOnCheckedChangeListener { buttonView, isChecked ->
            findViewById<TextView>(R.id.btn_ensure).isEnabled = isChecked
        }
        //注销账号
        findViewById<TextView>(R.id.btn_ensure).setOnClickListener {
            revokeAccount()
        }

        // The listener runs only on changes, so the button needs this initial disabled state.
        findViewById<TextView>(R.id.btn_ensure).isEnabled = false
    }


    /**
     * 注销账号
     */
    private fun revokeAccount() {
        // The "message" argument supplies the dialog text.
        val progressDialog = ProgressDialog().apply {
            arguments = Bundle().apply {
                putString("message", "注销中")
            }
        }
        progressDialog.show(supportFragmentManager, "Progress")

        IFlyHome.revoke(object : ResponseCallback {
            override fun onResponse(response: Response<String>) {
                progressDialog.dismiss()
                // An unsuccessful response closes the dialog with no message and clears no data.
                if (response.isSuccessful) {
                    this@ClearAccountActivity.toast("账号已注销")
                    clearData()
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                progressDialog.dismiss()
                t.printStackTrace()
                this@ClearAccountActivity.toast("注销失败，请稍后再试")
            }

        })

    }

    /**
     * 清除所有数据
     */
    private fun clearData() {
        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        // core-ktx edit applies asynchronously by default, so the keys are removed in memory at
        // once and written to disk later.
        pref.edit {
            remove("userInfo")
            remove("has_bind_account")
        }
        //解绑绑定
        if (pref.getBoolean("pushServiceEnable", true)) {
            val pushService = PushServiceFactory.getCloudPushService()
            val callback = SimpleCommonCallback()
            // The account unbind and the alias removal report to the same callback.
            pushService.unbindAccount(callback)
            pushService.removeAlias(null, callback)
        }
        //清空缓存设备
        DevicesStorage.get(this).saveDevices(null)

        // 提示退出成功
        toast("退出登录成功")
        // The app is exited before the splash screen starts, and this activity then finishes, so
        // the user lands on a fresh splash.
        LifecycleController.get().exitApp()
        startActivity(Intent(this, SplashActivity::class.java))
        finish()
    }

}
