/*
 * Gson-mapped holder of the selected voice id, from JSON key current_voice_id, and the available
 * voices.
 */
package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

data class TransformVoice(
        @SerializedName("current_voice_id") val currentVoiceid :String?,
        val voices:ArrayList<Voice>
)
