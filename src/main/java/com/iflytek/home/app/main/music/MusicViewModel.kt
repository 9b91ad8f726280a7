/*
 * Fetches music groups through IFlyHome and publishes each result to observers of loader. It also
 * holds a device menu list that callers push in through onUpdateDeviceMenu.
 */
package com.iflytek.home.app.main.music

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import retrofit2.Response
import retrofit2.Call

class MusicViewModel : ViewModel() {
    val loader = MutableLiveData<Result<Response<String>>>()
    val setupDeviceMenu = MutableLiveData<ArrayList<UserDeviceV1>>()
    fun loadData(groupId: String? = null) {
        IFlyHome.getMusicGroups(groupId, object : ResponseCallback {
            override fun onFailure(call: Call<String>, t: Throwable) {
                loader.value = Result.failure(Throwable())
            }

            override fun onResponse(response: Response<String>) {
                loader.value = Result.success(response)
            }
        })
    }
    fun onUpdateDeviceMenu(list: ArrayList<UserDeviceV1>?) {
        // Assigning value has to happen on the main thread, and a null list is published as null.
        setupDeviceMenu.value = list
    }
}
