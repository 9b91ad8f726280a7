/*
 * Describes a user's device, mostly nullable strings plus optional brand, infrared and music-skill
 * objects, mapped from JSON by Gson and passed between Android components as a Parcelable.
 * writeToParcel writes four strings, then three flag-prefixed nested objects, then three more
 * strings. CREATOR reads them back in exactly that sequence, so adding or reordering a field means
 * changing both sides together.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

data class UserDeviceV1(
        var name: String?,
        var image: String?,
        @SerializedName("device_id") var deviceId: String?,
        @SerializedName("client_id") var clientId: String?,
        var brand: BrandV1?,
        val infrared: Infrared?,
        var music:MusicSkill?,
        val alias: String?,
        var status: String?,
        val zone: String?
): Parcelable{

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(image)
        dest.writeString(deviceId)
        dest.writeString(clientId)
        // writeString can carry null itself, but a nested writeToParcel call needs an object, so a
        // 1/0 flag tells the reader whether to call the creator.
        if (brand != null) {
            dest.writeInt(1)
            brand?.writeToParcel(dest, 0)
        }else{
            dest.writeInt(0)
        }
        if (infrared != null) {
            dest.writeInt(1)
            // infrared is a val, so it is smart-cast after the null check and needs no safe call,
            // unlike the var fields brand and music.
            infrared.writeToParcel(dest, 0)
        }else{
            dest.writeInt(0)
        }
        if (music != null) {
            dest.writeInt(1)
            music?.writeToParcel(dest, 0)
        }else{
            dest.writeInt(0)
        }
        dest.writeString(alias)
        dest.writeString(status)
        dest.writeString(zone)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<UserDeviceV1>{
            override fun createFromParcel(source: Parcel): UserDeviceV1 {
                // Arguments are evaluated left to right, giving the read order: four strings,
                // brand, infrared, music, then alias, status and zone. Any mismatch with
                // writeToParcel shifts every later read.
                return UserDeviceV1(source.readString(),
                        source.readString(),
                        source.readString(),
                        source.readString(),
                        if (source.readInt() == 0) null else BrandV1.CREATOR.createFromParcel(source) ,
                        if (source.readInt() == 0) null else parcelableCreator<Infrared>().createFromParcel(source) ,
                        if (source.readInt() == 0) null else MusicSkill.CREATOR.createFromParcel(source),
                        source.readString(),
                        source.readString(),
                        source.readString()
                )
            }

            override fun newArray(size: Int): Array<UserDeviceV1?> {
                return arrayOfNulls(size)
            }

        }
    }
}
