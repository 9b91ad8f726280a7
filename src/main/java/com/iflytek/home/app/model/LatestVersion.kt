/*
 * Gson-mapped update check result: whether an update is needed, whether it is forced, and where to
 * download it.
 */
package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

data class LatestVersion(@SerializedName("need_update") var needUpdate: Boolean?,
                         @SerializedName("is_force") val isForce: Boolean = false,
                         @SerializedName("download_link") val downloadLink: String)
