package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * 筛选信息
 */
data class Selected(
    @SerializedName("label_ids")
    val selectedList: ArrayList<String>
)
