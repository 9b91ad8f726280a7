/*
 * Lets the user edit a nickname and send it to the server. onCreate fills the edit field from a
 * UserInfo extra. A text watcher copies any text of at most 8 characters into userInfo.nickname
 * and flags longer text as an error on the input layout. Save checks that error and the field's
 * text, then shows a progress dialog and calls uploadProfile, which PUTs a JSON body built from
 * userInfo. A 200 reply returns SUCCESS with userInfo to the caller; any other reply or a failure
 * offers a retry dialog, and Back returns NO_CHANGED.
 */
package com.iflytek.home.app.main.account.profile

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.R
import com.iflytek.home.app.api.UserApi
import com.iflytek.home.app.model.UserInfo
import com.iflytek.home.app.widget.HigToolbar
import com.iflytek.home.app.widget.ProgressDialog
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import android.view.inputmethod.InputMethodManager

@ParallaxBack
class NicknameActivity : AppCompatActivity() {
    /**
     * Shared state: set from the "userInfo" extra, changed by the text watcher, read by
     * uploadProfile and sent back as the result. If the extra is missing it stays null, so the
     * watcher stores nothing and the upload body is an empty JSON object.
     */
    var userInfo: UserInfo? = null

    companion object {
        /**
         * These are the codes given to setResult. NO_CHANGED has the same value, 0, as
         * Activity.RESULT_CANCELED, and neither code equals RESULT_OK.
         */
        const val NO_CHANGED = 0
        const val SUCCESS = 1
    }

    private var userApi: UserApi? = null

    private var progressDialog : ProgressDialog? = null

    /**
     * Creates the API once and reuses the cached instance on later calls.
     */
    private fun getUserApi(): UserApi? {
        if (userApi == null) {
            userApi = HomeApplication.from(this).createApi(UserApi::class.java)
        }
        return userApi
    }

    internal fun showProgressDialog() {
        // Each call creates a new dialog and overwrites the field. A retry calls this only after
        // the callback has already dismissed the previous one.
        progressDialog = ProgressDialog()
        progressDialog?.show(supportFragmentManager, "Progress")
    }

    internal fun dismissProgressDialog() {
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
    }

    internal fun uploadProfile() {
        val body = JsonObject()
        // Only set fields are sent. An empty nickname, a gender of 0 or null, or an empty birthday
        // is left out of the body.
        if (!userInfo?.nickname.isNullOrEmpty()) body.addProperty("nickname", userInfo?.nickname)
        if ((userInfo?.gender ?: 0) > 0) body.addProperty("gender", userInfo?.gender)
        if (!userInfo?.birthday.isNullOrEmpty()) body.addProperty("birthday", userInfo?.birthday)

        // The callback runs asynchronously, and both outcomes dismiss the progress dialog before
        // doing anything else.
        getUserApi()?.putUserInfo(RequestBody.create("application/json".toMediaTypeOrNull(), body.toString()))?.enqueue(object : Callback<UserInfo> {
            override fun onFailure(call: Call<UserInfo>, t: Throwable) {
                dismissProgressDialog()
                // A dialog cannot be shown for an activity that is finishing or destroyed, so the
                // failure is dropped silently in that case.
                if (isFinishing || isDestroyed) return
                val builder = AlertDialog.Builder(this@NicknameActivity)
                builder.setTitle(R.string.tips)
                builder.setMessage(getString(R.string.upload_failed))
                builder.setPositiveButton(android.R.string.ok, null)
                // Retry sends userInfo as it is now, so edits made while the dialog was open are
                // included.
                builder.setNegativeButton(R.string.retry) { _, _ ->
                    showProgressDialog()
                    uploadProfile()
                }
                val dialog = builder.create()
                dialog.show()
            }

            override fun onResponse(call: Call<UserInfo>, response: Response<UserInfo>?) {
                dismissProgressDialog()
                // Only status 200 counts as success; 201 or 204, for example, lead to the retry
                // dialog. The response body is ignored, and the locally edited userInfo is what
                // goes back to the caller.
                if (response?.code() == 200) {
                    val msg = Toast.makeText(this@NicknameActivity, R.string.profile_modified, Toast.LENGTH_SHORT)
                    msg.show()

                    val data = Intent()
                    data.putExtra("userInfo", userInfo)
                    setResult(SUCCESS, data)
                    finish()
                } else {
                    if (isFinishing || isDestroyed) return
                    val builder = AlertDialog.Builder(this@NicknameActivity)
                    builder.setTitle(R.string.tips)
                    builder.setMessage(R.string.upload_failed)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.setNegativeButton(R.string.retry) { _, _ ->
                        showProgressDialog()
                        uploadProfile()
                    }
                    val dialog = builder.create()
                    dialog.show()
                }
            }
        })
    }

    override fun onBackPressed() {
        // The result is set before super finishes the activity, so the caller receives NO_CHANGED.
        setResult(NO_CHANGED)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The light status bar flag needs API 23 (M); it gives dark icons on the white bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            window.statusBarColor = Color.WHITE
        }
        setContentView(R.layout.activity_nickname)

        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this)
        userInfo = intent?.getParcelableExtra("userInfo")
        if (userInfo != null) {
            findViewById<EditText>(R.id.edit_accountName).setText(userInfo?.nickname)
            // Puts the cursor at the end of the prefilled name.
            findViewById<EditText>(R.id.edit_accountName).setSelection(userInfo?.nickname?.length ?: 0)
        }
        findViewById<EditText>(R.id.edit_accountName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Elvis binds tighter than the comparison, so this tests (length or 0) > 8. With 9
            // characters the error is set and nickname keeps its last value of 8 or fewer. The
            // clear button triggers this with "", which sets nickname to an empty string.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val name = s?.toString()
                if (name?.length ?: 0 > 8) {
                    findViewById<TextInputLayout>(R.id.input_layout).error = getString(R.string.nick_name_should_not_be_more_than_8_letters)
                } else {
                    userInfo?.nickname = s.toString()
                    findViewById<TextInputLayout>(R.id.input_layout).error = null
                }
            }
        })
        findViewById<ImageView>(R.id.clear).setOnClickListener {
            findViewById<EditText>(R.id.edit_accountName).setText("")
        }
        findViewById<AppCompatTextView>(R.id.save).setOnClickListener {
            // Depends on the error the watcher set. Empty text without an error shows the "should
            // not be empty" message; any error shows the length message.
            val error = findViewById<TextInputLayout>(R.id.input_layout).error
            if (error.isNullOrEmpty() && findViewById<EditText>(R.id.edit_accountName).text?.isEmpty() == false) {
                showProgressDialog()
                uploadProfile()
            } else {
                Toast.makeText(this, if (error.isNullOrEmpty()) R.string.nick_name_should_not_be_empty else R.string.nick_name_should_not_be_more_than_8_letters, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The keyboard request is posted to run 300 ms later instead of being made directly in
        // onResume.
        findViewById<EditText>(R.id.edit_accountName)?.postDelayed({
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.showSoftInput(findViewById<EditText>(R.id.edit_accountName), 0)
        }, 300)
    }
}
