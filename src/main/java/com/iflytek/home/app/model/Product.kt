/*
 * Describes a product with its brand, image, client id (Gson key client_id), an array of models,
 * availability and optional a2dp data, and serialises it to a Parcel. equals, hashCode and
 * toString are written by hand so that models is compared, hashed and printed by content rather
 * than by array reference. All three use the same fields and leave out a2dp. createFromParcel
 * reads values in exactly the order that writeToParcel writes them.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

data class Product(
    val name: String,
    val desc: String?,
    val brand: Brand,
    val image: String,
    @SerializedName("client_id")
    val clientId: String,
    val models: Array<Model>,
    val available: Boolean,
    val a2dp: A2dp?
) : Parcelable {

    override fun describeContents() = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Product) return false

        if (name != other.name) return false
        if (desc != other.desc) return false
        if (brand != other.brand) return false
        if (image != other.image) return false
        // Arrays compare by identity with !=, so contentEquals checks them element by element.
        if (!models.contentEquals(other.models)) return false
        if (available != other.available) return false
        if (clientId != other.clientId) return false

        return true
    }

    /**
     * Combines the same fields that equals checks, so equal products hash alike; a null desc
     * contributes 0.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (desc?.hashCode() ?: 0)
        result = 31 * result + brand.hashCode()
        result = 31 * result + image.hashCode()
        result = 31 * result + models.contentHashCode()
        result = 31 * result + available.hashCode()
        result = 31 * result + clientId.hashCode()
        return result
    }

    override fun toString(): String {
        return "Product(name='$name', desc='$desc', brand=$brand, image='$image', models=${models.contentToString()}, available=$available, clientId=$clientId)"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(name)
            writeString(desc)
            brand.writeToParcel(parcel, 0)
            writeString(image)
            writeString(clientId)

            // The count goes first so the reader knows how many Model entries follow; an empty
            // array writes just 0.
            val modelSize = models.size
            writeInt(modelSize)
            for (i in 0 until modelSize) {
                models[i].writeToParcel(parcel, 0)
            }

            writeInt(if (available) 1 else 0)

            // A present a2dp writes 1 and then its own data, while null writes a single 0.
            a2dp?.run {
                writeInt(1)
                writeToParcel(parcel, 0)
            } ?: writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<Product> {

        override fun createFromParcel(parcel: Parcel): Product {
            // The !! throws if the Parcel holds null for name, image or clientId, which are
            // non-null properties.
            val name = parcel.readString()!!
            val desc = parcel.readString()
            val brand = Brand.CREATOR.createFromParcel(parcel)
            val image = parcel.readString()!!
            val clientId = parcel.readString()!!

            val len = parcel.readInt()
            // Reads len models in sequence, each through the creator that parcelableCreator finds
            // for Model.
            val models = Array(len) {
                parcelableCreator<Model>().createFromParcel(parcel)
            }

            val available = parcel.readInt() != 0
            val a2dp = if (parcel.readInt() != 0) A2dp.CREATOR.createFromParcel(parcel) else null

            return Product(name, desc, brand, image, clientId, models, available, a2dp)
        }

        override fun newArray(size: Int): Array<Product?> {
            return arrayOfNulls(size)
        }
    }
}
