/*
 * Screen for renaming a device: the intent carries a required deviceId and an optional current
 * alias, the alias is shown for editing, and save sends the new name through
 * IFlyHome.updateDeviceAlias. A successful reply ends the activity with RESULT_OK and the alias in
 * the result intent, so the caller learns the new name without fetching it again. Failures keep
 * the screen open and only report the error.
 */
package com.iflytek.home.app.device

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.R
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback
import retrofit2.Call
import retrofit2.Response

/**
 * 编辑设备昵称
 */
@ParallaxBack
class EditDeviceNameActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23, dark status-bar icons are added on top of the fullscreen layout flags
            // set above.
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_edit_device_name)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)

        val deviceId = intent.getStringExtra("deviceId")
        // A missing or empty deviceId crashes the activity at creation, since every save needs it.
        if (deviceId == null || deviceId.isEmpty()) {
            throw NullPointerException("deviceId must not null or empty.")
        }
        val alias = intent.getStringExtra("alias")
        val edtName = findViewById<EditText>(R.id.edt_device_name)
        edtName.setText(alias)
        if (!alias.isNullOrEmpty()) {
            if (alias.length > 30) {
                edtName.filters = arrayOf(InputFilter.LengthFilter(alias.length))
            }
            // The cursor is placed at the end of the preloaded alias.
            edtName.setSelection(alias.length)
            // The 30-character filter is installed after setText and only when an alias was passed
            // in, so a preloaded alias longer than 30 stays intact until edited.
            edtName.filters = arrayOf(InputFilter.LengthFilter(30))
        }

        findViewById<AppCompatTextView>(R.id.save).setOnClickListener {
            // Save checks the length again because no length filter exists when the screen opened
            // without an alias, and a long preloaded alias can still be present.
            if (edtName.text == null || edtName.text.isEmpty()) {
                toast("设备名称不能为空")
                return@setOnClickListener
            } else if (edtName.text.length > 30) {
                toast("昵称不能超过30个字符")
                return@setOnClickListener
            }
            updateDeviceAlias(deviceId, edtName.text.toString())
        }
        findViewById<ImageView>(R.id.clear).setOnClickListener { edtName.setText(null) }
    }

    private fun updateDeviceAlias(deviceId: String, alias: String) {
        IFlyHome.updateDeviceAlias(deviceId, alias, object: ResponseCallback {
            // On network failure the screen stays open and the user is told the save failed.
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                toast("设置失败，请重试!")
            }

            override fun onResponse(response: Response<String>) {
                // On success the screen closes with the new alias even when the body is empty or
                // not valid Message JSON; parsing only decides whether a server message is
                // toasted.
                if (response.isSuccessful) {
                    val json = response.body()
                    val result = if (!TextUtils.isEmpty(json)) {
                        try {
                            Gson().fromJson(json, Message::class.java) as Message
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                            null
                        }
                    } else {
                        null
                    }
                    result?.message?.let { toast(it.toString()) }
                    val data = Intent()
                    data.putExtra("alias", alias)
                    setResult(Activity.RESULT_OK, data)
                    finish()
                } else {
                    // A non-2xx reply leaves the screen open and passes the raw error body to
                    // ErrorResponse for display.
                    ErrorResponse.showMessage(this@EditDeviceNameActivity, response.errorBody()?.string())
                }
            }
        })
    }
}
