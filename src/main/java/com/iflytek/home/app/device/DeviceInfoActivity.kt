/*
 * Shows one device's settings page. The device comes in through the intent, and its detail JSON is
 * fetched with IFlyHome and rebuilt into rows by updateUI, where each row is shown only if its key
 * is present. Row clicks open SDK web pages or confirmation dialogs that run reboot, network
 * reset, factory reset or unbind, and the two mode switches post updates through updateDeviceInfo.
 * Returning from pages started for a result, or receiving a matching DetailData event, fetches the
 * detail again. The result code set on back or after deletion tells the caller whether the device
 * changed or was removed.
 */
package com.iflytek.home.app.device

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.annotations.SerializedName
import com.iflytek.home.app.R
import com.iflytek.home.app.main.music.MusicDetailActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.DetailData
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.ImmersionBarUtils
import com.iflytek.home.app.utils.ScreenUtils
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.LoadingProgress
import com.iflytek.home.app.widget.SwitchButton
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import kotlinx.android.synthetic.main.activity_device_info.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import retrofit2.Call
import retrofit2.Response

import org.json.JSONArray
import org.json.JSONObject

/**
 * 设备信息页
 */
@ParallaxBack
class DeviceInfoActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Added in onResume and removed in onPause, so it only runs while the page is in the
     * foreground; the toolbar border shows whenever the scroll view is scrolled below its top.
     */
    private val onScrollChangeListener = ViewTreeObserver.OnScrollChangedListener {
        toolbar.setBorderVisible(info_scroll_view.scrollY > 0)
    }

    // 需要更新设备列表
    private var needUpdated = false
    /**
     * Set from the "device" intent extra in onCreate; its deviceId keys every server call here,
     * and when it is null onCreate shows a dialog that closes the page.
     */
    private var device: UserDeviceV1? = null
    /**
     * Holds the alias from the latest server detail or from the rename screen; updateDeviceInfo
     * sends it with every mode change and the rename screen receives it as its starting value.
     */
    private var deviceAlias: String? = null
    /**
     * Filled by setupAddtionalItems, one list per category; the size of featureList also decides
     * whether the feature section is shown.
     */
    private var featureList: List<Addtional>? = null
    private var deviceControllList: List<Addtional>? = null
    private var deviceInfoList: List<Addtional>? = null
    /**
     * Read from the infrared object of the detail; updateUI shows the infrared row only for one
     * exact value of it.
     */
    private var clientId: String? = null
    /**
     * Web address of the message board from the detail; a click on that row does nothing while it
     * is null or empty.
     */
    private var msgUrl: String? = null
    /**
     * Optional redirect address of the music access row; without it the row click is ignored.
     */
    private var musicAccessUrl: String? = null
    /**
     * Called before the reboot, network reset and factory reset requests so a missing id fails
     * with a named exception before the !! that follows each call.
     */
    private fun checkNotNull() {
        val deviceId = device?.deviceId
        if (null == deviceId) {
            throw NullPointerException("device id must not null")
        }
    }

    /**
     * The response body goes to updateUI. This runs on create, after returning from web pages,
     * after a successful mode change and on matching DetailData events. A null or empty id returns
     * without a request, and a network failure is only logged, so the page keeps its previous
     * contents.
     */
    private fun getDeviceDetail(deviceId: String?) {
        if (deviceId.isNullOrEmpty()) return

        IFlyHome.getDeviceDetail(deviceId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    // A successful response with no body leaves the page unchanged.
                    response.body()?.let {
                        updateUI(it)
                    }

                } else {
                    // The raw error body, possibly null, is passed on for ErrorResponse to show.
                    ErrorResponse.showMessage(this@DeviceInfoActivity, response.errorBody()?.string())
                }
            }
        })
    }

    /**
     * Runs only from the positive button of the reboot confirmation in onClick; success just shows
     * a toast and the page stays open.
     */
    private fun rebootDevice() {
        checkNotNull()
        val deviceId = device?.deviceId!!

        IFlyHome.rebootDevice(deviceId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    toast(this@DeviceInfoActivity, "即将重启设备...")
                } else {
                    toastResult(response)
                }
            }
        })
    }

    /**
     * Runs only after the user confirms in onClick. On success the page closes with DEVICE_DELETED
     * so the caller treats the device as removed.
     */
    private fun resetFactory() {
        checkNotNull()

        val deviceId = device?.deviceId!!
        IFlyHome.restoreFactory(deviceId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    // 延时后关闭页面
                    device_name.postDelayed({
                        setResult(DEVICE_DELETED)
                        finish()
                    }, 1000)
                } else {
                    toastResult(response)
                }
            }
        })
    }

    /**
     * Same flow as rebootDevice: confirmation first, a toast on success, toastResult on a failed
     * response.
     */
    private fun resetNetwork() {
        checkNotNull()

        val deviceId = device?.deviceId!!
        IFlyHome.resetNetwork(deviceId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.isSuccessful) {
                    toast(this@DeviceInfoActivity, "即将重置网络...")
                } else {
                    toastResult(response)
                }
            }
        })

    }

    /**
     * Each element is decoded into Addtional with Gson, grouped by category in first-seen order,
     * and each known group is bound to its own list. Example: categories early_access,
     * device_info, early_access give a feature list of two rows and an info list of one row.
     * hasContinousMode is passed to the feature adapter, so the last feature row keeps its divider
     * only when the detail also has continous_mode.
     */
    private fun setupAddtionalItems(array: JSONArray, hasContinousMode: Boolean) {
        val gson = Gson()
        val list = mutableListOf<Addtional>()
        val size = array.length()
        for (i in 0 until size) {
            val json = array.getJSONObject(i)
            // getJSONObject throws JSONException if an element is not an object; that exception is
            // not caught here or in updateUI.
            val addtional = gson.fromJson(json.toString(), Addtional::class.java)
            list.add(addtional)
        }
        // A null category is a valid key, but it matches none of the branches below, so those
        // items are dropped.
        val map = linkedMapOf<String?, ArrayList<Addtional>>()
        list.forEach {
            map.getOrPut(it.category, { arrayListOf() }).add(it)
        }

        for ((key, value) in map.entries) {
            // Assigned in each branch that does not continue, so both are set when the adapter is
            // attached below.
            val adapter: AddtionalAdapter
            val recyclerView: RecyclerView
            when {
                TextUtils.equals(key, EARLY_ACCESS) -> {
                    featureList = value

                    // Only the feature adapter can keep the divider under its last row; the
                    // control and info lists always hide it.
                    adapter = AddtionalAdapter(value, hasContinousMode)
                    recyclerView = feature_list
                }
                TextUtils.equals(key, DEVICE_CONTROL) -> {
                    deviceControllList = value
                    if (value.isEmpty()) {
                        item_controller.visibility = View.GONE
                        continue
                    } else {
                        item_controller.visibility = View.VISIBLE
                    }

                    adapter = AddtionalAdapter(value, false)
                    recyclerView = controller_list
                }
                TextUtils.equals(key, DEVICE_INFO) -> {
                    deviceInfoList = value
                    if (value.isEmpty()) {
                        item_info.visibility = View.GONE
                        continue
                    } else {
                        item_info.visibility = View.VISIBLE
                    }

                    adapter = AddtionalAdapter(value, false)
                    recyclerView = info_list
                }


                else -> continue
            }

            // Each known category replaces its list's adapter on every detail refresh, so the rows
            // always match the latest response.
            recyclerView.adapter = adapter
        }
    }

    /**
     * Skipped while the activity is finishing, because a dialog shown then would belong to a
     * window that is going away.
     */
    internal fun showErrorDialog() {
        if (isFinishing) return

        AlertDialog.Builder(this).apply {
            setTitle(R.string.delete_device)
            setMessage(R.string.delete_device_failed)
            setPositiveButton(android.R.string.yes, null)
        }.show()
    }

    /**
     * Shows a LoadingProgress fragment tagged "Loading", with its text passed in the "message"
     * argument.
     */
    private fun showLoading() {
        val dlg = LoadingProgress()
        dlg.arguments = Bundle().apply {
            putString("message", "正在恢复出厂设置...")
        }
        dlg.show(supportFragmentManager, "Loading")
    }

    private fun startMusicDetailActivity() {
        MusicDetailActivity.start(this)
    }

    /**
     * On a successful response the body is parsed as Message and its message is shown. An empty or
     * unparsable body leaves message null, and toString turns that into the text null. Every
     * caller in this class passes an unsuccessful response, so they all reach the ErrorResponse
     * branch.
     */
    internal fun toastResult(response: Response<String>) {
        var message: Message? = null
        if (response.isSuccessful) {
            val body = response.body()
            if (!TextUtils.isEmpty(body)) {
                try {
                    message = Gson().fromJson(body, Message::class.java) as Message
                } catch (e: JsonParseException) {
                    e.printStackTrace()
                    message = null
                }
            }

            toast(this, message?.message.toString())
        } else {
            ErrorResponse.showMessage(this@DeviceInfoActivity, response.errorBody()?.string())
        }
    }

    /**
     * Requires a non-null device, because the id is read with !!. Only HTTP 200 counts as success
     * here, so another 2xx code such as 204 also shows the failure dialog.
     */
    internal fun unbindDevice() {
        val deviceId = device?.deviceId!!
        IFlyHome.deleteUserDevice(deviceId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                showErrorDialog()
            }

            override fun onResponse(response: Response<String>) {
                // The isDestroyed check keeps the success dialog from being built on a destroyed
                // activity; the failure path relies on the isFinishing check in showErrorDialog.
                if (response.code() == 200 && !isDestroyed) {
                    AlertDialog.Builder(this@DeviceInfoActivity).apply {
                        setTitle(R.string.delete_device)
                        setMessage(R.string.delete_device_succeed)
                        // The dismiss listener also runs when the dialog is closed by back or an
                        // outside touch, so the DEVICE_DELETED result is set however it closes.
                        setOnDismissListener {
                            setResult(DEVICE_DELETED)
                            finish()
                        }
                        setPositiveButton(android.R.string.yes, null)
                    }.show()
                } else {
                    showErrorDialog()
                }
            }
        })
    }

    /**
     * Both modes are sent together, and null stands for a row that is not shown. On failure the
     * switch that was just flipped is reverted by inverting the sent value. This uses !!, so null
     * may be passed only for a row that is hidden. On success the detail is fetched again so the
     * whole page reflects the server. childrenFlipped tells which switch was flipped.
     */
    private fun updateDeviceInfo(childrenMode: Boolean?, continousMode: Boolean?, childrenFlipped: Boolean) {
        // Returns quietly when there is no id, so the switches keep their new state without a
        // request.
        val deviceId = device?.deviceId
        if (deviceId.isNullOrEmpty()) {
            return
        }

        IFlyHome.updateDeviceInfo(deviceId, deviceAlias, childrenMode, continousMode, null, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()

                // Example: turning the children switch on sends childrenMode true; if the call
                // fails, the switch is set back to false. The visibility check keeps the !! away
                // from a mode that was sent as null.
                if (childrenFlipped && item_children_mode.visibility == View.VISIBLE) {
                    switch_children_mode.setChecked(!childrenMode!!)
                }

                if (!childrenFlipped && continous_content.visibility == View.VISIBLE) {
                    switch_continous_mode.setChecked(!continousMode!!)
                }
                toast(this@DeviceInfoActivity, "设置失败，请重试!")
            }

            override fun onResponse(response: Response<String>) {
                if (!response.isSuccessful) {
                    if (childrenFlipped && item_children_mode.visibility == View.VISIBLE) {
                        switch_children_mode.setChecked(!childrenMode!!)
                    }

                    if (!childrenFlipped && continous_content.visibility == View.VISIBLE) {
                        switch_continous_mode.setChecked(!continousMode!!)
                    }
                    ErrorResponse.showMessage(this@DeviceInfoActivity, response.errorBody()?.string())
                } else if (response.isSuccessful) {
                    // The detail is fetched again so both switches and every other row show what
                    // the server stored.
                    getDeviceDetail(device?.deviceId)
                }
            }
        })
    }

    /**
     * Rebuilds the page from the detail JSON. The presence of each key decides whether its row
     * shows, and each row's divider shows only when some row after it in the same group is
     * present. org.json getters throw when a required nested key is missing or has the wrong type,
     * and only the extra section catches such errors. The alias is decoded separately with Gson.
     */
    private fun updateUI(data: String) {
        val root = JSONObject(data)
        // Gson reads only the alias; when it is missing this is null and the name label is
        // cleared.
        val newAlias = Gson().fromJson(data, Device::class.java).alias

        supportActionBar?.let {
            // The action bar title comes from the device passed in the intent, while the name row
            // below shows the alias from the server.
            it.title = device?.alias ?: device?.name
        }

        deviceAlias = newAlias
        device_name.text = newAlias

        // The first group is ordered zone, wake word, do not disturb, music access, and each
        // divider depends on the rows that follow it. Example: only zone and sleep present shows
        // the zone divider (sleep follows) and hides the sleep divider (no music access).
        items@ run {
            val hasSleep = root.has("sleep")
            val hasWakword = root.has("wakeword")
            val hasMusicAccess = root.has("music_access")
            val hasZone = root.has("zone")
            if (!hasSleep) {
                item_disturb.visibility = View.GONE
            } else {
                item_disturb.visibility = View.VISIBLE
                tv_do_not_disturb.text = (root.getString("sleep"))
                if (hasMusicAccess) {
                    disturb_bottom_line.visibility = View.VISIBLE
                } else {
                    disturb_bottom_line.visibility = View.GONE
                }
            }
            if (!hasZone) {
                item_zone.visibility = View.GONE
            } else {
                item_zone.visibility = View.VISIBLE
                zone_name.text = (root.getString("zone"))
                if (!hasWakword && !hasSleep && !hasMusicAccess) {
                    zone_bottom_line.visibility = (View.GONE)
                } else {
                    zone_bottom_line.visibility = (View.VISIBLE)
                }
            }

            if (!hasWakword) {
                item_wake_word.visibility = View.GONE
            } else {
                item_wake_word.visibility = View.VISIBLE
                val wakeword = root.getString("wakeword")
                // A JSON null read with getString comes back as the text "null", which is shown as
                // an empty label.
                tv_wake_word.text = (if (wakeword == "null") "" else wakeword)
                if (hasSleep || hasMusicAccess) {
                    word_bottom_line.visibility = (View.VISIBLE)
                } else {
                    word_bottom_line.visibility = (View.GONE)
                }
            }
            if (!hasMusicAccess) {
                item_music_access.visibility = View.GONE
            } else {
                item_music_access.visibility = View.VISIBLE
                // redirect_url is optional, but music_enable, value and name must exist in
                // music_access or the getters throw.
                val hasMusicAccessUrl = root.getJSONObject("music_access").has("redirect_url")
                if (hasMusicAccessUrl) {
                    musicAccessUrl = (root.getJSONObject("music_access").getString("redirect_url"))
                }
                val isAccessSupport = root.getJSONObject("music_access").getBoolean("music_enable")

                // When music is not enabled, the arrow is hidden and the date label is restyled as
                // white text on a badge, shifted 18 dp to the right.
                if (!isAccessSupport) {
                    iv_music_arrow.visibility = View.GONE
                    tv_music_date.setTextColor(Color.WHITE)
                    tv_music_date.setBackgroundResource(R.drawable.bg_music_access_date)
                    tv_music_date.translationX = ScreenUtils.dpToPx(18).toFloat()
                } else {
                    iv_music_arrow.visibility = View.VISIBLE
                    tv_music_date.setBackgroundColor(Color.WHITE)
                    tv_music_date.setTextColor(ContextCompat.getColor(this, R.color.grey))
                }
                tv_music_date.text = root.getJSONObject("music_access").getString("value")
                tv_music_name.text = root.getJSONObject("music_access").getString("name")
            }
        }

        // The second group is ordered children mode, message board, bluetooth, infrared, new
        // version, reboot, reset network, reset factory, and each divider checks the flags of the
        // rows after it.
        val hasUpdate = root.has("new_version")
        val hasMessageBoard = root.has("message_board")
        val hasBluetooth = root.has("bluetooth_enable")
        val hasInfrared = root.has("infrared")
        val hasNewVersion = root.has("new_version")
        val hasRebootDevice = root.has("reboot")
        val hasResetNetwork = root.has("reset_network")
        val hasResetFactory = root.has("restore_factory")
        val hasChildrenMode = root.has("children_mode")

        if (hasUpdate) {
            // The presence of the key shows the check-update row, and a true value also shows the
            // new-version marker.
            if (root.getBoolean("new_version")) {
                new_version.visibility = (View.VISIBLE)
                item_check_update.visibility = (View.VISIBLE)
            } else {
                new_version.visibility = (View.GONE)
                item_check_update.visibility = (View.VISIBLE)
            }
            version_bottom_line.visibility = if (hasRebootDevice || hasResetNetwork || hasResetFactory) View.VISIBLE else View.GONE
        } else {
            item_check_update.visibility = (View.GONE)
        }

        if (hasChildrenMode) {
            item_children_mode.visibility = View.VISIBLE
            val isChildrenMode = root.getBoolean("children_mode")
            switch_children_mode.setChecked(isChildrenMode)

            children_bottom_line.visibility = if (hasMessageBoard || hasBluetooth || hasInfrared || hasNewVersion || hasRebootDevice || hasResetNetwork || hasResetFactory) View.VISIBLE else View.GONE
        } else {
            item_children_mode.visibility = View.GONE
        }

        if (hasMessageBoard) {
            val jsonObject = root.getJSONObject("message_board")
            // unread_messages_count and redirect_url are required inside message_board; a count of
            // 0 hides the badge, while 3 shows "3".
            val unreadNum = jsonObject.getInt("unread_messages_count")
            msgUrl = jsonObject.getString("redirect_url")
            item_leave_msg.visibility = View.VISIBLE
            leave_msg.text = unreadNum.toString()
            if (unreadNum > 0) {
                leave_msg.visibility = View.VISIBLE
                leave_msg.text = unreadNum.toString()
            } else {
                leave_msg.visibility = View.GONE
            }
            msg_bottom_line.visibility = if (hasBluetooth || hasInfrared || hasNewVersion || hasRebootDevice || hasResetNetwork || hasResetFactory) View.VISIBLE else View.GONE
        } else {
            item_leave_msg.visibility = View.GONE
        }

        if (hasBluetooth) {
            // bluetooth_enable must be a boolean; it is shown as an opened or closed status text.
            tv_bluetooth_status.text = if (root.getBoolean("bluetooth_enable")) "已开启" else "已关闭"
            item_bluetooth.visibility = View.VISIBLE
            if (hasInfrared || hasNewVersion || hasRebootDevice || hasResetNetwork || hasResetFactory) {
                bluetooth_bottom_line.visibility = View.VISIBLE
            } else {
                bluetooth_bottom_line.visibility = View.GONE
            }
        } else {
            item_bluetooth.visibility = View.GONE
        }

        // Must run after the first group, because it reads the visibilities just set there; the
        // zone row is not part of this check.
        if (item_wake_word.visibility == View.GONE && item_disturb.visibility == View.GONE && item_music_access.visibility == View.GONE) {
            device_bottom_line.visibility = View.GONE
        } else {
            device_bottom_line.visibility = View.VISIBLE
        }

        if (hasInfrared) {
            clientId = root.getJSONObject("infrared").getString("client_id")
            // The row is shown only for this exact client_id string, while its divider follows the
            // same rule as the other rows either way.
            if (clientId == "YOUR_INFRARED_CLIENT_ID") {
                item_infrared.visibility = View.VISIBLE
            } else {
                item_infrared.visibility = View.GONE
            }
            if (hasNewVersion || hasRebootDevice || hasResetNetwork || hasResetFactory) {
                infrared_bottom_line.visibility = View.VISIBLE
            } else {
                infrared_bottom_line.visibility = View.GONE
            }
        } else {
            item_infrared.visibility = View.GONE
        }

        if (root.has("reboot")) {
            item_reboot_device.visibility = View.VISIBLE
            reboot_bottom_line.visibility = if (hasResetNetwork || hasResetFactory) View.VISIBLE else View.GONE
        } else {
            item_reboot_device.visibility = View.GONE
        }
        if (hasResetNetwork) {
            item_reset_network.visibility = View.VISIBLE
            network_bottom_line.visibility = if (hasResetFactory) View.VISIBLE else View.GONE
        } else {
            item_reset_network.visibility = View.GONE
        }
        if (hasResetFactory) {
            item_reset_factory.visibility = View.VISIBLE
        } else {
            item_reset_factory.visibility = View.GONE
        }

        // The control section label shows when any of the listed keys exists.
        if (!hasBluetooth && !hasInfrared && !hasNewVersion && !hasRebootDevice && !hasResetNetwork && !hasResetFactory && !hasChildrenMode) {
            device_controller_label.visibility = View.GONE
        } else {
            device_controller_label.visibility = View.VISIBLE
        }


        // The container is made visible before the array is read. Any exception while setting up
        // the list falls through and hides it again, and return@layout skips that hide on success.
        run layout@{
            if (root.has("extra")) try {
                extra_container.visibility = View.VISIBLE
                val array = root.getJSONArray("extra")
                val adapter = ExtraAdapter()
                adapter.array = array
                device_extra.adapter = adapter
                return@layout
            } catch (e: Exception) {
                e.printStackTrace()
            }

            extra_container.visibility = View.GONE
        }

        // The presence of continous_mode drives both the feature adapter's last divider and the
        // continuous-mode row below.
        val hasContinousMode = root.has("continous_mode")
        // Must run before the feature section check, which reads featureList. When addtional_items
        // is absent, the lists keep the values from an earlier response.
        if (root.has("addtional_items")) {
            val array = root.getJSONArray("addtional_items")
            setupAddtionalItems(array, hasContinousMode)
        }

        // Example: no continous_mode and an empty or null featureList hides the whole feature
        // section.
        item_feature_content.visibility = if (hasContinousMode || (featureList?.size ?: 0) != 0) View.VISIBLE else View.GONE

        if (hasContinousMode) {
            val isChecked = root.getBoolean("continous_mode")
            if (isChecked) switch_continous_mode.setChecked(true) else switch_continous_mode.setChecked(false)
            continous_content.visibility = View.VISIBLE
        } else {
            continous_content.visibility = View.GONE
        }
    }


    /**
     * Closes the page with the same DEVICE_DELETED result the factory reset and unbind flows use.
     */
    fun finishWhenDeviceUnbind() {
        setResult(DEVICE_DELETED)
        finish()
    }

    /**
     * The rename branch checks only for returned data, not the result code. It refreshes the
     * stored device list and marks needUpdated so back reports DEVICE_INFO_UPDATED. Returning from
     * any web page started for a result refetches the detail, whatever its result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_EDIT_ALIAS && data != null) {
            DevicesStorage.get(this).updateDevices()
            needUpdated = true
            // A missing "alias" extra gives null, which clears the toolbar title and the name
            // label.
            val newAlias = data.getStringExtra("alias")
            toolbar.setTitle(newAlias)
            device_name.text = newAlias
            this@DeviceInfoActivity.deviceAlias = newAlias
        } else if (requestCode == REQUEST_WEB_CODE) {
            val device = device
            if (device != null) {
                needUpdated = true
                getDeviceDetail(device.deviceId)
            }
        }
    }

    override fun onBackPressed() {
        // The toolbar home button also comes through here, so both ways out report whether a
        // rename or web page changed the device.
        setResult(if (needUpdated) DEVICE_INFO_UPDATED else DEVICE_INFO_FINISHED)
        super.onBackPressed()
    }

    /**
     * Each branch either starts an activity for a result and returns, builds an intent started
     * below without a result, or builds a confirmation dialog whose OK runs the action. Ids not
     * listed here leave both null and do nothing.
     */
    override fun onClick(v: View?) {
        var intent: Intent? = null
        var builder: AlertDialog.Builder? = null
        var listener: DialogInterface.OnClickListener? = null
        when (v?.id) {
            R.id.item_device -> {
                intent = Intent(this, EditDeviceNameActivity::class.java)
                intent.putExtra("deviceId", device?.deviceId)
                intent.putExtra("alias", deviceAlias)
                // Returning the Unit from startActivityForResult ends the method before the shared
                // intent and dialog handling below.
                return startActivityForResult(intent, REQUEST_EDIT_ALIAS)
            }
            // Started with plain startActivity below, so returning from this page does not refetch
            // the detail through onActivityResult.
            R.id.item_wake_word -> {
                intent = Intent(this, SDKWebViewActivity::class.java)
                intent.putExtra("target", "wakeup-words")
                intent.putExtra("deviceId", device?.deviceId)
            }
            // Uses REQUEST_WEB_CODE so the zone is read again from the server when the page
            // returns.
            R.id.item_zone -> {
                intent = Intent(this, SDKWebViewActivity::class.java)
                intent.putExtra("target", "update-device-zone")
                intent.putExtra("deviceId", device?.deviceId)
                return startActivityForResult(intent, REQUEST_WEB_CODE)
            }
            R.id.item_music_access -> {
                // Ignored until a detail response has supplied the redirect address.
                if (musicAccessUrl.isNullOrEmpty()) return
                intent = Intent(this, SDKWebViewActivity::class.java)
                intent.putExtra("url", musicAccessUrl)
                intent.putExtra("deviceId", device?.deviceId)
                return startActivityForResult(intent, REQUEST_WEB_CODE)
            }
            R.id.iv_playing -> {
                // The music detail page opens only when at least one device is stored; otherwise
                // the user is asked to add one first.
                val deviceList = DevicesStorage.get(this).getDeviceList()
                if (deviceList.isNullOrEmpty()) {
                    toast(this, "请先添加设备")
                    return
                }
                startMusicDetailActivity()
                return
            }
            R.id.item_disturb -> {
                intent = Intent(this, SDKWebViewActivity::class.java)
                intent.putExtra("target", "time-to-sleep")
                intent.putExtra("deviceId", device?.deviceId)
            }
            R.id.item_bluetooth -> {
                intent = Intent(this, SDKWebViewActivity::class.java)
                intent.putExtra("target", "bluetooth")
                intent.putExtra("deviceId", device?.deviceId)
            }
            R.id.item_check_update -> {
                intent = Intent(this, SDKWebViewActivity::class.java)
                intent.putExtra("target", "check-update")
                intent.putExtra("deviceId", device?.deviceId)
            }
            R.id.item_reboot_device -> {
                builder = AlertDialog.Builder(this).apply {
                    setTitle(R.string.reboot_device)
                    setMessage(R.string.reboot_tips)
                }
                // The action runs only from the dialog's OK button, and Cancel closes it without a
                // request.
                listener = DialogInterface.OnClickListener { dialog, which -> rebootDevice() }

            }
            R.id.item_reset_network -> {
                builder = AlertDialog.Builder(this).apply {
                    setTitle(R.string.reset_network)
                    setMessage(R.string.reset_network_tips)
                }
                listener = DialogInterface.OnClickListener { dialog, which -> resetNetwork() }

            }
            R.id.item_infrared -> {
                intent = Intent(this, SDKWebViewActivity::class.java)
                intent.putExtra("target", "infrared")
                intent.putExtra("deviceId", device?.deviceId)
            }
            R.id.item_leave_msg -> {
                if (msgUrl.isNullOrEmpty()) return
                intent = Intent(this, SDKWebViewActivity::class.java)
                intent.putExtra("url", msgUrl)
                intent.putExtra("deviceId", device?.deviceId)
                return startActivityForResult(intent, REQUEST_WEB_CODE)
            }
            R.id.item_reset_factory -> {
                builder = AlertDialog.Builder(this).apply {
                    setTitle(R.string.reset_factory)
                    setMessage(R.string.reset_factory_tips)
                }
                listener = DialogInterface.OnClickListener { dialog, which -> resetFactory() }

            }
        }
        // A branch sets either an intent or a dialog builder, never both, so at most one of these
        // two paths runs.
        if (intent != null) {
            startActivity(intent)
            return
        }

        if (builder != null) {
            // The shared buttons are added here so each branch only supplies the title, the
            // message and the action.
            builder.setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok, listener)
                    .show()
        }
    }

    /**
     * Lays the content out behind a transparent status bar, with dark status bar icons on API 23
     * and later. It then loads the device from the intent and starts the first detail fetch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 全透明
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        window.statusBarColor = ImmersionBarUtils.getStatusBarTransparentColor()

        setContentView(R.layout.activity_device_info)
        toolbar.setupActivity(this)

        // Without a device no fetch is made, and the dialog below closes the page when dismissed.
        device = intent.getParcelableExtra("device")
        device?.let {
            supportActionBar?.title = it.alias ?: it.name
            toolbar.setTitle(it.alias ?: it.name)
            getDeviceDetail(it.deviceId)
        } ?: AlertDialog.Builder(this).apply {
            setTitle(R.string.tips)
            setMessage("设备信息为空")
            setOnDismissListener { finish() }
            setPositiveButton(android.R.string.yes, null)
        }.show()

        // Unbinding asks for confirmation first, and unbindDevice runs only on OK.
        delete_device.setOnClickListener(View.OnClickListener {
            AlertDialog.Builder(this@DeviceInfoActivity).apply {
                setTitle(R.string.delete_device)
                setMessage(R.string.confirm_device)
                setPositiveButton(android.R.string.ok, DialogInterface.OnClickListener { _, _ -> unbindDevice() })
                setNegativeButton(android.R.string.cancel, null)
            }.show()
        })

        item_device.setOnClickListener(this)
        item_wake_word.setOnClickListener(this)
        item_zone.setOnClickListener(this)
        item_disturb.setOnClickListener(this)
        item_bluetooth.setOnClickListener(this)
        item_check_update.setOnClickListener(this)
        item_reboot_device.setOnClickListener(this)
        item_reset_network.setOnClickListener(this)
        item_reset_factory.setOnClickListener(this)
        item_infrared.setOnClickListener(this)

        item_music_access.setOnClickListener(this)
        iv_playing.setOnClickListener(this)
        item_leave_msg.setOnClickListener((this))

        // Both modes are always sent: the other one is its switch's current state, or null when
        // its row is hidden. Example: continuous row hidden and children switch turned on calls
        // updateDeviceInfo(true, null, true).
        switch_children_mode.setOnCheckedChangeListener { isChecked ->
            val continousMode = if (continous_content.visibility == View.VISIBLE) {
                switch_continous_mode.isChecked()
            } else {
                null
            }
            updateDeviceInfo(isChecked, continousMode, true)
        }

        switch_continous_mode.setOnCheckedChangeListener { isChecked ->
            val childrenMode = if (item_children_mode.visibility == View.VISIBLE) {
                switch_children_mode.isChecked()
            } else {
                null
            }
            updateDeviceInfo(childrenMode, isChecked, false)
        }
    }

    /**
     * Delivered on the main thread only while registered between onStart and onStop; events for
     * other devices are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeviceDetailUpdated(detailData: DetailData) {
        if (TextUtils.equals(device?.deviceId, detailData.deviceId)) {
            getDeviceDetail(detailData.deviceId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMusicStateChanged(musicState: MusicState?) {
        if (musicState?.playState?.playing == true) {
            iv_playing.playAnimation()
        } else {
            iv_playing.progress = 0f
            iv_playing.pauseAnimation()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        // Pairs with the add in onResume, so the listener is never registered twice.
        info_scroll_view.viewTreeObserver.removeOnScrollChangedListener(onScrollChangeListener)
    }

    override fun onResume() {
        super.onResume()

        // Applies the stored state on resume, because changes while stopped are not received
        // through EventBus.
        onMusicStateChanged(MusicStateStore.musicState)

        info_scroll_view.viewTreeObserver.addOnScrollChangedListener(onScrollChangeListener)
    }

    override fun onStart() {
        super.onStart()

        // Paired with the unregister in onStop; both subscriber methods receive events only
        // between these calls.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    /**
     * Lists the entries of the extra array from the detail. The array is set before the adapter is
     * attached, and a null array gives zero rows.
     */
    inner class ExtraAdapter : RecyclerView.Adapter<ExtraHolder>() {
        var array: JSONArray? = null

        override fun getItemCount() = array?.length() ?: 0

        override fun onBindViewHolder(holder: ExtraHolder, position: Int) {
            array?.let {
                val item = it.getJSONObject(position)
                holder.titleView.text = item.optString("name")
                // Example: with three entries, rows 0 and 1 show the divider and row 2 hides it.
                holder.extraLine.visibility = if (position == it.length()-1) View.GONE else View.VISIBLE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ExtraHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_device_extra, parent, false)
            val holder = ExtraHolder(itemView)
            // The listener is set once per holder and reads adapterPosition at click time, so a
            // recycled holder opens the entry it currently shows. NO_POSITION during layout
            // changes is ignored.
            holder.itemView.setOnClickListener { view ->
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                array?.let {
                    val item = it.getJSONObject(position)
                    val url = item.optString("url")
                    // optString returns an empty string for a missing url, so such an entry does
                    // nothing when clicked.
                    if (url.isNullOrEmpty()) return@let

                    val intent = Intent(view.context, SDKWebViewActivity::class.java)
                    intent.putExtra("url", url)
                    startActivityForResult(intent, REQUEST_WEB_CODE)
                }
            }
            return holder
        }
    }

    /**
     * Looks up the title and divider views once, when the holder is created.
     */
    class ExtraHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.extra_title)
        val extraLine = itemView.findViewById<View>(R.id.extra_bottom_line)
    }

    /**
     * One entry of addtional_items: type chooses between link and switch rows, and category
     * chooses which list shows it; redirect_url is mapped to redirectUrl through the annotation.
     */
    data class Addtional(val value: String?, val type: String?, val title: String?, val description: String?, val category: String?, @SerializedName("redirect_url") val redirectUrl: String?)

    /**
     * Used only to read alias from the detail JSON with Gson.
     */
    data class Device(var alias: String?)
    /**
     * Rows whose type is redirect_url show a value and open their address in the SDK web page; any
     * other type shows the switch container instead. showLastBottomLine decides only the divider
     * under the last row.
     */
    inner class AddtionalAdapter(private val addtionalList: List<Addtional>, private var showLastBottomLine: Boolean = false) : RecyclerView.Adapter<AddtionalAdapter.AddtionalHolder>() {

        /**
         * Started with REQUEST_WEB_CODE, so the detail is fetched again when the web page returns.
         */
        fun startWebActivity(url: String?) {
            val intent = Intent(this@DeviceInfoActivity, SDKWebViewActivity::class.java)

            intent.putExtra("url", url)
            intent.putExtra("deviceId", device?.deviceId)
            startActivityForResult(intent, REQUEST_WEB_CODE)
        }

        override fun getItemCount(): Int {
            return addtionalList.size
        }

        override fun onBindViewHolder(holder: AddtionalHolder, position: Int) {
            val addtional = addtionalList[position]
            holder.tvTitle.text = addtional.title

            if (TextUtils.equals(addtional.type, TYPE_RECIRECT_URL)) {
                holder.itemSwitch.visibility = View.GONE
                holder.itemValue.visibility = View.VISIBLE
                holder.tvValue.text = addtional.value
                holder.itemContent.isClickable = true
            } else {
                holder.itemSwitch.visibility = View.VISIBLE
                holder.itemValue.visibility = View.GONE
                holder.itemContent.isClickable = false
            }

            // Replaces the listener on every bind, so a recycled holder acts for its current item;
            // only redirect rows react.
            holder.itemContent.setOnClickListener {
                if (TextUtils.equals(addtional.type, TYPE_RECIRECT_URL)) {
                    startWebActivity(addtional.redirectUrl)
                }
            }

            // Example: with two rows, row 0 always shows its divider and row 1 shows it only if
            // showLastBottomLine is true.
            if (position == addtionalList.size - 1) {
                holder.bottomLine.visibility = if (showLastBottomLine) View.VISIBLE else View.GONE
            } else {
                holder.bottomLine.visibility = View.VISIBLE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddtionalHolder {
            val itemView = LayoutInflater.from(this@DeviceInfoActivity).inflate(R.layout.item_addtional, parent, false)
            return AddtionalHolder(itemView)
        }

        inner class AddtionalHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
            val tvValue: TextView = itemView.findViewById(R.id.tv_value)
            val switchBtn: SwitchButton = itemView.findViewById(R.id.switch_btn)
            val itemSwitch: FrameLayout = itemView.findViewById(R.id.item_switch)
            val itemValue: FrameLayout = itemView.findViewById(R.id.item_value)
            val itemContent: FrameLayout = itemView.findViewById(R.id.item_content)
            val bottomLine: View = itemView.findViewById(R.id.bottom_line)
        }
    }
    /**
     * The result codes go back to the caller. DEVICE_INFO_UPDATED follows a rename or a return
     * from a web page, DEVICE_DELETED follows an unbind or factory reset, and DEVICE_INFO_FINISHED
     * covers everything else. The category strings must match the category field of
     * addtional_items, and TYPE_RECIRECT_URL must match its type field.
     */
    companion object {
        const val DEVICE_ID = "deviceId"
        private const val REQUEST_EDIT_ALIAS = 10393
        private const val REQUEST_WEB_CODE = 10323

        const val DEVICE_INFO_UPDATED = 10430
        const val DEVICE_DELETED = 1003
        const val DEVICE_INFO_FINISHED = 1002

        private const val TYPE_SWITCH = "switch"
        private const val TYPE_RECIRECT_URL = "redirect_url"

        private const val EARLY_ACCESS = "early_access"
        private const val DEVICE_INFO = "device_info"
        private const val DEVICE_CONTROL = "device_control"
        private const val OTHER = "other"
    }

}
