/*
 * Receives Alibaba Cloud push messages, reads each JSON payload's "type" field and turns the
 * message into app-side effects: EventBus posts, updates to the stored device list, dialogs,
 * toasts, or a jump into a network-setup screen. Only onMessage holds logic; the notification
 * callbacks do nothing. Music-state and sync-status pushes are ordered by a timestamp, so older
 * pushes are not re-posted. Device-state pushes flow through DevicesStorage. When the last device
 * goes offline, a DeviceApi request feeds configDevice, which opens the setup screen on the
 * activity reported by LifecycleController.
 */
package com.iflytek.home.app.push

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.api.DeviceApi
import com.iflytek.home.app.device.DeviceInfoActivity
import com.iflytek.home.app.device.WaitDeviceSmartConfigActivity
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.device.config.net.ble2.WaitDeviceBluetoothActivity2
import com.iflytek.home.app.device.config.net.bluetooth.WaitDeviceBluetoothActivity
import com.iflytek.home.app.device.config.net.sound.WaitSoundConfigActivity
import com.iflytek.home.app.device.scan.WaitDeviceScanActivity
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.DetailData
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.app.model.PlayState
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.model.SyncResult
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.toast
import com.iflytek.home.sdk.IFlyHome
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 阿里云推送SDK消息接收器。
 *
 * @see MessageReceiver
 */
class PushMessageReceiver : MessageReceiver() {
    /**
     * These type strings are matched against the payload's "type" field in onMessage.
     * ACTION_UNBIND is posted on EventBus when the user acknowledges the device-bound dialog.
     */
    companion object {
        const val ACTION_UNBIND = "unbind"

        /** device name 属性发生变化 */
        private const val DEVICE_DETAIL_UPDATED = "device_detail_updated"
        /** device 接入的 zone 发生变化 */
        private const val UPDATE_ZONE = "update_zone"
        /** device 被其他用户绑定 */
        private const val DEVICE_BIND = "device_bind"
        /** device 状态变更 */
        private const val DEVICE_STATE = "device_state"
        /** 同步状态推送 */
        private const val SYNC_STATUS = "kugou_sync_status"

        /** 播放状态 */
        private const val MUSIC_STATE = "music_state"

        /**
         * Holds the last accepted sync-status timestamp. It lives in the companion so every
         * receiver instance in the process shares it. It starts at 0, so the first positive
         * timestamp is accepted.
         */
        private var syncTimestamp: Long = 0
    }

    /**
     * Needs a live foreground activity to start from, so it does nothing when there is none or it
     * is destroyed. Example: connectWay 3 opens WaitDeviceBluetoothActivity, 5 opens
     * WaitDeviceBluetoothActivity2, and 6 only shows the upgrade toast.
     */
    private fun configDevice(product: Product) {
        val activity = LifecycleController.get().currentActivity

        if (activity == null || activity.isDestroyed) return

        val models = product.models
        // Without any model the setup method is unknown, so the user gets a toast and no screen
        // starts.
        if (models.isNullOrEmpty()) {
            activity.toast("该设备没有配置任何配网方式")
            return
        }

        // Only the first model decides the setup screen; the connect ways of any other models are
        // not read.
        val config = models[0].connectWay

        val intent: Intent
        when (config) {
            1 -> {
                intent = Intent(activity, WaitDeviceSmartConfigActivity::class.java).apply {
                    putExtra("type", "WiFi")
                }
            }
            2 -> {
                intent = Intent(activity, WaitDeviceScanActivity::class.java)
            }
            3 -> {
                intent = Intent(activity, WaitDeviceBluetoothActivity::class.java)
            }
            4 -> {
                intent = Intent(activity, WaitSoundConfigActivity::class.java)
            }
            5 -> {
                intent = Intent(activity, WaitDeviceBluetoothActivity2::class.java)
            }
            else -> {
                activity.toast("当前应用版本暂不支持此配网方式，请升级到新版客户端")
                return
            }
        }

        // Whichever screen was chosen receives the whole Product under the extra "product".
        intent.putExtra("product", product)
        activity.startActivity(intent)
    }

    /**
     * createApi's result is used through safe calls at the call site, so a null API skips the
     * request silently.
     */
    private fun getDeviceApi(context: Context) = HomeApplication.from(context).createApi(DeviceApi::class.java)
    /**
     * A null or empty clientId skips the request. A failed call only prints the stack trace, and a
     * non-success HTTP response shows a network-error toast. A successful response with a null
     * body does nothing.
     */
    private fun getDeviceProductInfo(context: Context, clientId: String?) {
        if (clientId == null || clientId.isEmpty()) return

        getDeviceApi(context)?.getDevice(clientId)?.enqueue(object : Callback<Product> {
            override fun onFailure(call: Call<Product>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(call: Call<Product>, response: Response<Product>) {
                if (response.isSuccessful) {
                    response.body()?.apply {
                        configDevice(this)
                    }
                } else {
                    context.toast("网络出错，请稍候再试!")
                }
            }
        })
    }

    /**
     * Called from the device-bound dialog when no devices remain in the list.
     */
    fun startAddDeviceActivity(context: Context) {
        context.startActivity(Intent(context, AddDeviceActivity::class.java))
    }

    /**
     * 消息到达回调。
     *
     * @param context 上下文
     * @param message [com.alibaba.sdk.android.push.notification.CPushMessage]
     */
    override fun onMessage(context: Context?, message: CPushMessage?) {
        Log.d("PushMessageReceiver", "content: ${message?.content}")

        // A payload whose root is not a JSON object is ignored by the as? cast below.
        val element = JsonParser().parse(message?.content)
        (element as? JsonObject)?.run {
            // A missing or non-primitive "type" gives null, which matches no branch, so the
            // message is dropped.
            val type = ((get("type")) as? JsonPrimitive)?.asString

            // Every type needs a "data" object; without one the whole message is dropped before
            // the type is checked.
            val data = get("data") as? JsonObject ?: return

            when (type) {
                MUSIC_STATE -> {
                    val musicState = Gson().fromJson(data, MusicState::class.java)

                    // The state is stored before the timestamp check, so the store always holds
                    // the newest payload even when nothing is posted. Example: with prevTimestamp
                    // 100, a push stamped 90 is stored but not posted.
                    MusicStateStore.musicState = musicState

                    (get("timestamp") as? JsonPrimitive)?.asLong?.run {
                        // 只处理比上次更新的播放状态
                        if (this > MusicStateStore.prevTimestamp) {
                            EventBus.getDefault().post(musicState)
                            MusicStateStore.prevTimestamp = this
                        }
                    }
                }
                // If DeviceInfoActivity is on top, it is closed and the activity beneath it in the
                // stack becomes the host for the list update and the dialog.
                DEVICE_BIND -> {
                    val text = data.get("text").asString
                    val deviceId = data.get("device_id").asString
                    var topActivity = LifecycleController.get().currentActivity
                    if (topActivity is DeviceInfoActivity) {
                        topActivity.finishWhenDeviceUnbind()
                        val activityStack = LifecycleController.get().activityStack
                        // With only one activity in the stack no host remains, so the list update
                        // and the dialog are both skipped.
                        topActivity = if (activityStack.size > 1) activityStack[activityStack.size - 2] else null
                    }

                    if (topActivity != null) {
                        val devicesStorage = DevicesStorage.get(topActivity)
                        val devices = devicesStorage.deviceList
                        // If several entries share the id, the loop keeps the last match, and only
                        // that entry is removed.
                        var device: UserDeviceV1? = null
                        devices?.forEach {
                            if (TextUtils.equals(deviceId, it.deviceId)) {
                                device = it
                            }
                        }
                        // 从设备列表移除
                        if (device != null) {
                            devices?.remove(device)
                        }
                        // 通知设备列表更新
                        devices?.let { EventBus.getDefault().post(it) }

                        // 弹框
                        if (IFlyHome.isLogin()) {
                            // The dialog appears only for a logged-in user.
                            val alertDialog = AlertDialog.Builder(topActivity!!)
                            alertDialog.setTitle("设备被绑走")
                            alertDialog.setMessage(text)
                            alertDialog.setPositiveButton("我知道了", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    EventBus.getDefault().post(ACTION_UNBIND)
                                    // After ACTION_UNBIND is posted, a null or empty device list
                                    // sends the user from the host activity to AddDeviceActivity.
                                    if (devices == null || devices.isEmpty()) {
                                        startAddDeviceActivity(topActivity!!)
                                    }
                                }
                            })
                            alertDialog.create().run {
                                // Making the dialog non-cancelable means only the button dismisses
                                // it, so the unbind event always fires on close.
                                setCancelable(false)
                                show()
                            }
                        }
                    }
                }
                DEVICE_DETAIL_UPDATED -> {
                    // A missing "client_id" or "device_id" field makes get return null, and
                    // asString then throws.
                    val clientId = data.get("client_id").asString
                    val deviceId = data.get("device_id").asString

                    EventBus.getDefault().post(DetailData(clientId, deviceId))
                }
                UPDATE_ZONE -> {
                    val clientId = data.get("client_id").asString
                    val deviceId = data.get("device_id").asString
                    val redirectUrl = data.get("redirect_url").asString

                    // Posts the same event type as a detail update, with the redirect URL added.
                    EventBus.getDefault().post(DetailData(clientId, deviceId, redirectUrl))
                }
                DEVICE_STATE -> {
                    // 更新设备列表在线状态
                    val deviceId = data.get("device_id").asString
                    val deviceState = data.get("state").asString

                    context?.run {
                        val devicesStorage = DevicesStorage.get(this)
                        val devices = devicesStorage.deviceList
                        // Every entry matching the id takes the new status, and the list is then
                        // written back through saveDevices.
                        devices?.forEach {
                            if (TextUtils.equals(deviceId, it.deviceId)) {
                                it.status = deviceState
                            }
                        }
                        devicesStorage.saveDevices(devicesStorage.deviceList)
                        // 如果当前选中的设备发生下线，提示用户
                        if (TextUtils.equals(deviceState, "offline")) {
                            val currentSelectedDevice = devicesStorage.currentSelectedDevice
                            if (TextUtils.equals(currentSelectedDevice?.deviceId, deviceId) && IFlyHome.isLogin()) {
                                toast("设备处于离线状态")

                                // When the selected device goes offline, the stored music state is
                                // marked not playing and re-posted so the player view stops.
                                MusicStateStore.musicState?.apply { playState = PlayState(false) }
                                MusicStateStore.musicState?.apply { EventBus.getDefault().post(this) }
                            }

                            // 如果遇到设备只剩下一个，并且该设备此时处于离线状态，直接提示去配网
                            if ((devicesStorage.deviceList?.size ?: 0) == 1 && IFlyHome.isLogin()) {
                                getDeviceProductInfo(this, currentSelectedDevice?.clientId)
                            }
                        }
                        // The list is posted only when it is non-null and non-empty.
                        if (devicesStorage.deviceList?.isEmpty() == false) {
                            EventBus.getDefault().post(devicesStorage.deviceList)
                        }
                    }
                }
                SYNC_STATUS -> {
                    (get("timestamp") as? JsonPrimitive)?.asLong?.run {
                        // 超过上次时间戳才算是有效的推送
                        if (this > syncTimestamp) {
                            // The order check uses syncTimestamp in the companion object, not a
                            // shared store like MusicStateStore.prevTimestamp.
                            val message = data["message"].asString
                            // The timestamp is recorded only after these reads and the post, so a
                            // payload whose reads throw leaves syncTimestamp unchanged. Equal
                            // timestamps are rejected: after 5 is accepted, a second push stamped
                            // 5 is ignored.
                            val status = data["status"].asBoolean

                            EventBus.getDefault().post(SyncResult(status, message))
                            syncTimestamp = this
                        }
                    }
                }
            }
        }
    }

    /**
     * 通知推送刚好达到回调。
     *
     * @param context 上下文
     * @param title 通知标题
     * @param summary 通知内容
     * @param extras 通知额外字段Map
     */
    override fun onNotification(
        context: Context?,
        title: String?,
        summary: String?,
        extras: Map<String, String>?
    ) {
    }

    /**
     * 通知点击回调。
     *
     * @param context 上下文
     * @param title 通知标题
     * @param summary 通知内容
     * @param extras 通知额外字段
     */
    override fun onNotificationClickedWithNoAction(
        context: Context?,
        title: String?,
        summary: String?,
        extras: String?
    ) {
    }

    /**
     * 通知打开回调。
     *
     * @param context 上下文
     * @param title 通知标题
     * @param summary 通知内容
     * @param extras 通知额外字段
     */
    override fun onNotificationOpened(
        context: Context?,
        title: String?,
        summary: String?,
        extras: String?
    ) {
    }

    /**
     * 通知在应用内唤起
     *
     * @param context 上下文
     * @param title 通知标题
     * @param summary 通知内容
     * @param extras 通知额外字段
     * @param openType 通知打开类型
     * @param openActivity 指定打开的Activity
     * @param openUrl 指定打开的url地址或者intent-uri地址
     */
    override fun onNotificationReceivedInApp(
        context: Context?,
        title: String?,
        summary: String?,
        extras: Map<String, String>?,
        openType: Int,
        openActivity: String?,
        openUrl: String?
    ) {
    }

    /**
     * 通知删除回调。
     *
     * @param context 上下文
     * @param messageId 推送消息标识
     */
    override fun onNotificationRemoved(context: Context?, messageId: String?) {
    }
}
