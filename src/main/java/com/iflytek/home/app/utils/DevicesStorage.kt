/*
 * Keeps the user's device list in memory, the selected device id in default SharedPreferences
 * under "selected_id", and a raw JSON copy in "devices.json" under the app's files directory.
 * updateDevices and updateDeviceAndSetItemId fetch the list through IFlyHome, parse it as
 * DeviceListV1 and pass it to saveDevices, which swaps the in-memory list and notifies every
 * registered listener. The selected index and device are derived on each call by matching the
 * stored id against that list. One shared instance comes from the companion get, built with the
 * context of the first call.
 */
package com.iflytek.home.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.text.TextUtils
import android.util.Log

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.api.DeviceApi
import com.iflytek.home.app.model.DeviceListV1
import com.iflytek.home.app.model.Message
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.push.SimpleCommonCallback
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import java.io.File
import java.io.FileReader
import java.io.FileWriter

/**
 * 设备列表信息存储
 */
class DevicesStorage private constructor(context: Context?) {
    /**
     * Assigned only when the constructor gets a non-null context; otherwise it stays unset, and
     * the exception from touching it is caught and logged by readDevices and saveDevicesJson.
     */
    private lateinit var jsonDir: File
    /**
     * Null until saveDevices or updateDevices assigns it; getDeviceList hands out this same list
     * reference.
     */
    private var devices: ArrayList<UserDeviceV1>? = null
    /**
     * A hash set, so registering the same listener twice still yields one callback per update.
     */
    private val listeners = hashSetOf<DevicesUpdateListener>()
    private var pref: SharedPreferences? = null

    init {
        context?.let {
            pref = PreferenceManager.getDefaultSharedPreferences(context)
            jsonDir = File(context.filesDir, "devices.json")
        }
    }

    private fun getDeviceApi(context: Context): DeviceApi? =
        HomeApplication.from(context).createApi(DeviceApi::class.java)

    fun addListener(listener: DevicesUpdateListener) {
        listeners.add(listener)
    }

    /**
     * Indexes the list with getCurrentSelectedIndex, which falls back to 0, so any non-empty list
     * yields a device, the first one when nothing matches.
     */
    fun getCurrentSelectedDevice(): UserDeviceV1? {
        if (getDeviceList()?.isNotEmpty() == true) {
            return getDeviceList()!![getCurrentSelectedIndex()]
        }
        return null
    }

    /**
     * The loop does not stop at a match, so with duplicate ids the last one wins; for list [A, B,
     * C], a stored "C" gives 2, while a stored "X" or no stored id gives 0.
     */
    fun getCurrentSelectedIndex(): Int {
        if (getDeviceList() == null) return 0
        val selectItemId = pref?.getString(SELECTED_ID, null)
        if (selectItemId.isNullOrEmpty()) return 0
        var index = 0
        for ((i, v) in getDeviceList()!!.withIndex()) {
            if (v.deviceId == selectItemId) {
                index = i
            }
        }
        return index
    }

    fun getDeviceList(): ArrayList<UserDeviceV1>? = devices

    /**
     * Property forms of getDeviceList, getCurrentSelectedIndex, getCurrentSelectedDevice and
     * setSelectedItemId, for callers that use property syntax.
     */
    val deviceList: ArrayList<UserDeviceV1>?
        @JvmName("deviceList") get() = getDeviceList()

    val currentSelectedIndex: Int
        @JvmName("currentSelectedIndex") get() = getCurrentSelectedIndex()

    val currentSelectedDevice: UserDeviceV1?
        @JvmName("currentSelectedDevice") get() = getCurrentSelectedDevice()

    /**
     * The getter reads the preference directly, but assigning goes through setSelectedItemId, so
     * it also re-registers the push alias.
     */
    var selectedItemId: String?
        @JvmName("selectedItemId") get() = pref?.getString(SELECTED_ID, null)
        @JvmName("selectedItemId") set(value) = setSelectedItemId(value)

    /**
     * Prefers the in-memory list and falls back to the file without caching the result into
     * devices.
     */
    fun readDeviceList(): ArrayList<UserDeviceV1>? = devices ?: readDevices()?.devices

    /**
     * Any failure, including a missing file or bad JSON, is logged and turns into null.
     */
    fun readDevices(): DeviceListV1? {
        return try {
            val reader = FileReader(jsonDir)
            val json = reader.use { Gson().fromJson<DeviceListV1>(it, DeviceListV1::class.java) }
            json
        } catch (e: Exception) {
            Log.e("DeviceStorage", "failed to read local json!", e)
            null
        }
    }

    fun removeListener(listener: DevicesUpdateListener) {
        listeners.remove(listener)
    }

    /**
     * Changes memory only and does not write the JSON file; listeners run on the caller's thread
     * and may receive null.
     */
    fun saveDevices(devices: ArrayList<UserDeviceV1>?) {
        this.devices = devices
        listeners.forEach { listener -> listener.onDevicesUpdate(this.devices) }
    }

    /**
     * FileWriter without append replaces the whole file; this is independent of saveDevices, so
     * keeping file and memory in step is up to the caller.
     */
    fun saveDevicesJson(json: String) {
        try {
            val writer = FileWriter(jsonDir)
            writer.use {
                it.write(json, 0, json.length)
                it.flush()
            }

        } catch (e: Exception) {
            Log.e("DeviceStorage", "failed to write json to local storage!", e)
        }
    }

    fun setSelectedItemId(s: String?) {
        // The push switch defaults to enabled when the key is absent or there are no preferences.
        var pushServiceEnable = pref?.getBoolean("pushServiceEnable", true) ?: true
        // 检查远程通知是否开启
        if (!s.isNullOrEmpty() && pushServiceEnable) {
            PushServiceFactory.getCloudPushService()?.run {
                // 删除旧的设备
                removeAlias(null, object : SimpleCommonCallback() {
                    override fun onFailed(errorCode: String?, errorMessage: String?) {
                        super.onFailed(errorCode, errorMessage)
                        addAlias(s, SimpleCommonCallback())
                    }

                    override fun onSuccess(response: String?) {
                        super.onSuccess(response)
                        addAlias(s, SimpleCommonCallback())
                    }
                })
            }
        }
        // A null or empty id clears the selection, which makes getCurrentSelectedIndex return 0.
        pref?.edit()?.apply {
            if (s.isNullOrEmpty()) {
                remove(SELECTED_ID)
            } else {
                putString(SELECTED_ID, s)
            }
            apply()
        }
    }

    /**
     * Sends {"client_id": clientId} as a JSON body; the reply is ignored and a failure is only
     * printed.
     */
    fun syncDeviceState(context: Context, clientId: String) {
        val body = JsonObject().apply { addProperty("client_id", clientId) }
        val mediaType = "application/json".toMediaTypeOrNull()
        val requestBody = body.toString().toRequestBody(mediaType)
        val call = getDeviceApi(context)?.syncDeviceState(requestBody)
        call?.enqueue(object : Callback<Message> {
            override fun onFailure(call: Call<Message>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(call: Call<Message>, response: Response<Message>) {
            }
        })
    }

    /**
     * Selects the first device before saveDevices runs, so listeners reading the selection see
     * index 0; a failed request, non-200 code, bad body or empty list changes nothing.
     */
    fun updateDeviceAndSetItemId() {
        IFlyHome.getUserDevices(object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
            }

            override fun onResponse(response: Response<String>) {
                if (response.code() == 200) {
                    val body = response.body()
                    var deviceList: DeviceListV1? = null
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            deviceList = Gson().fromJson(body, DeviceListV1::class.java) as DeviceListV1
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }
                    val deviceListV1 = deviceList?.devices
                    if (deviceListV1?.isNotEmpty() == true) {
                        setSelectedItemId(deviceListV1[0].deviceId)
                        saveDevices(deviceListV1)
                    }
                }
            }
        })
    }

    /**
     * Posts "load_device_failed" on network failure or a non-200 code, but a 200 with an empty or
     * unparsable body posts nothing and saves nothing.
     */
    fun updateDevices() {
        IFlyHome.getUserDevices(object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                t.printStackTrace()
                EventBus.getDefault().post("load_device_failed")
            }

            override fun onResponse(response: Response<String>) {
                if (response.code() == 200) {
                    val body = response.body()
                    var deviceList: DeviceListV1? = null
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            deviceList = Gson().fromJson(body, DeviceListV1::class.java) as DeviceListV1
                        } catch (e: JsonSyntaxException) {
                            e.printStackTrace()
                        }
                    }
                    if (deviceList != null) {
                        if (!deviceList.devices.isNullOrEmpty()) {
                            devices = deviceList.devices
                        }
                        // Runs even when the parsed list is null or empty, so a successful empty
                        // reply clears the in-memory list and notifies listeners.
                        saveDevices(deviceList.devices)
                    }
                } else {
                    EventBus.getDefault().post("load_device_failed")
                }
            }
        })
    }

    interface DevicesUpdateListener {
        fun onDevicesUpdate(devices: ArrayList<UserDeviceV1>?)
    }

    companion object {
        private const val SELECTED_ID = "selected_id"

        @Volatile
        private var instance: DevicesStorage? = null
        private fun build(context: Context?) = DevicesStorage(context)
        /**
         * Once an instance exists, the context passed to later calls is not used.
         */
        operator fun get(context: Context): DevicesStorage = instance ?: build(context)
                .apply { instance = this }
    }

}
