/*
 * Runs the about screen. The toolbar goes back or opens the music detail page, and rows open the
 * agreement pages or an information dialog. The update check runs in a fixed order: showProgress,
 * then an asynchronous request with the current version, then dismissProgress in either callback.
 * After that it shows a toast, an error message or the update dialog. The update dialog opens the
 * download link at once on Wi-Fi. Otherwise a second dialog asks the user to confirm before
 * goToUpdate hands the link to whatever app can view it.
 */
package com.iflytek.home.app.main.account.about

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.R
import com.iflytek.home.app.api.UpdateApi
import com.iflytek.home.app.main.music.MusicDetailActivity
import com.iflytek.home.app.model.LatestVersion
import com.iflytek.home.app.model.VersionBody
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.NetworkUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.app.widget.PrivacyDialog
import com.iflytek.home.app.widget.ProgressDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

@ParallaxBack
class AboutActivity : AppCompatActivity() {

    /**
     * Set only by showProgress and cleared by dismissProgress, so it is non-null only while an
     * update check is in flight.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is laid out under the status bar. On API 23 and above the light-status-bar flag
        // is added to the same flags, which switches the status icons to dark.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_about)
        val toolbar = findViewById<HigToolbar>(R.id.toolbar)
        toolbar.setTitle(R.string.about_us)
        toolbar.setBackButtonOnClickListener {
            onBackPressed()
        }
        toolbar.setPlayButtonOnClickListener {
            startMusicDetailActivity()
        }
        val appVersion = findViewById<TextView>(R.id.app_version)
        //app版本号
        appVersion.text = "Version 2.6.1"
        findViewById<TextView>(R.id.tv_check_update).setOnClickListener {
            //检查版本更新
            getLatestVersion()
        }
        //用户协议
        findViewById<View>(R.id.user_agreement).setOnClickListener {
            val intent = Intent(this, SDKWebViewActivity::class.java)
            // Both agreement rows open the same web view screen and differ only in the address
            // passed under the "url" extra.
            intent.putExtra("url", "https://docs.example/app_agreement.html")
            startActivity(intent)
        }
        //隐私协议
        findViewById<View>(R.id.privacy_policy).setOnClickListener {
            val intent = Intent(this, SDKWebViewActivity::class.java)
            intent.putExtra("url", "https://docs.example/app_privacypolicy.html")
            startActivity(intent)
        }
        //使用规范
        findViewById<View>(R.id.app_agreement).setOnClickListener {
            // Both buttons only close the dialog, so this row informs and records no choice.
            // dismissAllowingStateLoss avoids the exception a plain dismiss throws after the
            // activity state is saved.
            val dialog = PrivacyDialog.newInstance("关闭", "确定")
            dialog.setOnAgreeClickListener(object : PrivacyDialog.OnAgreeClickListener {
                override fun onAgree() {
                    dialog.dismissAllowingStateLoss()
                }

                override fun onDisagree() {
                    dialog.dismissAllowingStateLoss()
                }
            })
            dialog.show(supportFragmentManager, "privacy")
        }
    }

    /**
     * 打开音乐详情页
     */
    private fun startMusicDetailActivity() {
        MusicDetailActivity.start(this)
    }

    private fun showProgress() {
        // A new dialog is created on each call, and the field is overwritten with it.
        progressDialog = ProgressDialog()
        progressDialog?.show(supportFragmentManager, "Progress")
    }

    private fun dismissProgress() {
        // A second call does nothing, because the field is null by then.
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
    }

    /**
     * 获取最新的版本
     */
    private fun getLatestVersion() {
        showProgress()
        val body = VersionBody("2.6.1")  // 当前版本的App版本
        // The call is enqueued, not executed, so this returns at once. Retrofit on Android
        // delivers both callbacks on the main thread, which is why they can touch dialogs
        // directly.
        getUpdateApi()?.getLatestVersion(body)?.enqueue(object : Callback<LatestVersion> {
            override fun onFailure(call: Call<LatestVersion>, t: Throwable) {
                this@AboutActivity.toast("网络出错，请检查网络后再试")
                dismissProgress()
                t.printStackTrace()
            }

            override fun onResponse(call: Call<LatestVersion>, response: Response<LatestVersion>) {
                dismissProgress()
                val latestVersion = response.body()
                // An empty body on a successful status goes to the error branch. A needUpdate of
                // null or false counts as up to date.
                if (response.isSuccessful && latestVersion != null) {
                    if (latestVersion.needUpdate == true) {
                        showUpdateDialog(latestVersion.downloadLink)
                    } else {
                        val toast = Toast.makeText(this@AboutActivity, R.string.version_is_up_to_date, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    // The raw error body text, which may be null, is left to ErrorResponse to turn
                    // into a message.
                    ErrorResponse.showMessage(this@AboutActivity, response.errorBody()?.string())
                }
            }
        })
    }

    private fun showUpdateDialog(downloadLink: String?) {
        // The cancel button has a null listener, so it only closes the dialog.
        AlertDialog.Builder(this)
                .setTitle(R.string.has_new_version)
                .setMessage(R.string.version_update_msg)
                .setNegativeButton(R.string.cancel_update, null)
                .setPositiveButton(R.string.go_to_update) { _, _ ->
                    if (NetworkUtils.isWifi(this)) {
                        goToUpdate(downloadLink)
                    } else {
                        showNetworkTipsDialog(downloadLink)
                    }
                }.show()
    }

    private fun showNetworkTipsDialog(downloadLink: String?) {
        AlertDialog.Builder(this)
                .setTitle(R.string.update_tips)
                .setMessage(R.string.update_with_phone_network)
                .setNegativeButton(R.string.cancel_update, null)
                .setPositiveButton(R.string.continue_update) { _, _ ->
                    goToUpdate(downloadLink)
                }.show()
    }

    private fun goToUpdate(url: String?) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no installed app can view the link, nothing happens and no message is shown.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    /**
     * 获取更新的APP的API
     */
    private fun getUpdateApi() = HomeApplication.from(this).createApi(UpdateApi::class.java)
}
