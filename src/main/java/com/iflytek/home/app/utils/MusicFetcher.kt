/*
 * Asks IFlyHome for a device's music control state, parses the body as MusicState, stores the
 * result in MusicStateStore, and posts a non-null state on the default EventBus so subscribers can
 * update playback progress and status.
 */
package com.iflytek.home.app.utils

import android.text.TextUtils

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.iflytek.home.app.main.music.MusicStateStore
import com.iflytek.home.app.model.MusicState
import com.iflytek.home.sdk.IFlyHome
import com.iflytek.home.sdk.callback.ResponseCallback

import org.greenrobot.eventbus.EventBus

import retrofit2.Call
import retrofit2.Response

/**
 * 音乐状态获取器,用于同步音乐播放进度及状态
 */
class MusicFetcher {
    companion object {
        @JvmStatic
        fun fetchMusic(deviceId: String) {
            IFlyHome.getMusicControlState(deviceId, object : ResponseCallback {
                // A network failure is only printed; the stored state keeps its previous value.
                override fun onFailure(call: Call<String>, t: Throwable) {
                    t.printStackTrace()
                }

                override fun onResponse(response: Response<String>) {
                    // Any 2xx code counts here; a non-2xx reply leaves the store untouched and
                    // posts nothing.
                    if (response.isSuccessful()) {
                        val body = response.body()
                        var state: MusicState? = null
                        if (!TextUtils.isEmpty(body)) {
                            try {
                                state = Gson().fromJson(body, MusicState::class.java) as MusicState
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                            }
                        }
                        // The state is null when the body was empty or unparsable, and the null is
                        // still stored but not posted.
                        MusicStateStore.setMusicState(state)
                        if (state != null) {
                            EventBus.getDefault()
                                .post(state)
                        }
                    }
                }
            })
        }
    }
}
