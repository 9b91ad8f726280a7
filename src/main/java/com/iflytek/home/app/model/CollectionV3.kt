package com.iflytek.home.app.model

import com.google.gson.annotations.SerializedName

/**
 * The collections of one tag: single songs and albums, each as a list, plus the state of a
 * running sync when there is one.
 */
data class CollectionV3(
    @SerializedName("sync_result") val syncResult: SyncResult?,
    val single: Collections,
    val album: Collections
) {
    data class Collections(val collections: ArrayList<CollectionSong>)
}
