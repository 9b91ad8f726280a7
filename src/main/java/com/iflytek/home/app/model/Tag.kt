/*
 * Groups a category name with its list of labels and passes them between Android components as a
 * Parcelable. writeToParcel writes the category, then the label count, then each label in list
 * order. CREATOR reads them back in that same sequence, so both sides must stay in step.
 */
package com.iflytek.home.app.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class Tag(val category:String, val labels: ArrayList<Label>) :Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(category)
        // The count comes before the labels so the reader knows how many to read; an empty list
        // writes just 0.
        dest.writeInt(labels.size)
        labels.forEach {
            it.writeToParcel(dest, 0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "Tag(category='$category', labels=$labels)"
    }

    companion object {
        @JvmField
        val CREATOR = object :Parcelable.Creator<Tag>{
            override fun createFromParcel(source: Parcel): Tag {
                val cat = source.readString()
                val len = source.readInt()
                val array = ArrayList<Label>(len)
                for (i in 0 until len) {
                    // Each label is rebuilt by Label's generated creator, which consumes exactly
                    // what Label's writeToParcel produced.
                    array.add(parcelableCreator<Label>().createFromParcel(source))
                }
               // Category comes from a non-null field, so the string read back is asserted
               // non-null.
               return Tag(cat!!, array)
            }

            override fun newArray(size: Int): Array<Tag?> {
                return arrayOfNulls(size)
            }

        }

    }
}
