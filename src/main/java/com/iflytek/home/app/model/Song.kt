/*
 * Holds one song as parsed by Gson from snake_case JSON keys, and lets it be passed through an
 * Android Parcel. writeToParcel writes every field in constructor order, and CREATOR reads them
 * back in that same order, so both sides must change together. Nullable Int and Boolean fields are
 * written as a flag int: 0 for null, or 1 followed by the value.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Song(
    /**
     *歌曲id
     */
    var id: String,
    @SerializedName("tag_id") val tagId: Int? = null,
    /**
     * 歌曲名字
     */
    var name: String? = null,
    /**
     * 歌手名字
     */
    var artist: String? = null,
    /**
     * 歌曲图
     */
    var image: String? = null,
    /**
     * 来源
     */
    val source: String? = null,
    /**
     * 来源类型
     */
    @SerializedName("source_type") val sourceType: String? = null,
    /**
     * 来源信息
     */
    @SerializedName("source_description") val sourceDescription: String? = null,
    /**
     * 来源图标
     */
    @SerializedName("source_icon") val sourceIcon: String? = null,
    /**
     * 是否喜爱
     */
    var liked: Boolean? = null,
    /**
     * 是否可喜爱
     */
    @SerializedName("can_like") val canLike: Boolean? = null,
    /**
     * 是否可播放
     */
    @SerializedName("play_permission") val playPermission: Boolean? = null,

    /**
     * 是否可用
     */
    var available: Boolean? = null,
    val business: String? = null,

    @SerializedName("album_id") val albumId: String? = null,

    @SerializedName("error_reason") val errorReason: String? = null,

    @SerializedName("support_voice_transform") val supportVoiceTransform: Boolean? = null

) : Parcelable
{
    // Android finds a Parcelable's factory through a static CREATOR field, and @JvmField exposes
    // it as a plain static field rather than a companion getter.
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Song> = object : Parcelable.Creator<Song> {
            // Each read takes values in writeToParcel's order. A flag int of 0 means null and no
            // value follows; otherwise the next int is read. For example, tagId 5 arrives as 1
            // then 5.
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                Song(
                    readString()!!,
                    if (readInt() != 0) readInt() else null,
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    readString(),
                    if (readInt() != 0) readInt() != 0 else null,
                    if (readInt() != 0) readInt() != 0 else null,
                    if (readInt() != 0) readInt() != 0 else null,
                    if (readInt() != 0) readInt() != 0 else null,
                    readString(),
                    readString(),
                    readString(),
                    if (readInt() != 0) readInt() != 0 else null
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<Song>(size)
        }
    }
    // Returns 0 because no file descriptors are written into the parcel.
    override fun describeContents() = 0

    // The order of writes here is the layout createFromParcel expects, so adding or moving a write
    // shifts every later read.
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(id)

        tagId?.let {
            writeInt(1)
            writeInt(tagId)
        } ?: writeInt(0)

        writeString(name)
        writeString(artist)
        writeString(image)
        writeString(source)
        writeString(sourceType)
        writeString(sourceDescription)
        writeString(sourceIcon)

        // A present Boolean becomes two ints: true writes 1, 1 and false writes 1, 0, while null
        // writes only 0.
        liked?.let {
            writeInt(1)
            writeInt(if (liked!!) 1 else 0)
        } ?: writeInt(0)

        canLike?.let {
            writeInt(1)
            writeInt(if (canLike!!) 1 else 0)
        } ?: writeInt(0)

        playPermission?.let {
            writeInt(1)
            writeInt(if (playPermission!!) 1 else 0)
        } ?: writeInt(0)

        available?.let {
            writeInt(1)
            writeInt(if (available!!) 1 else 0)
        } ?: writeInt(0)

        writeString(business)
        writeString(albumId)
        writeString(errorReason)

        supportVoiceTransform?.let {
            writeInt(1)
            writeInt(if (supportVoiceTransform!!) 1 else 0)
        } ?: writeInt(0)
    }
}
