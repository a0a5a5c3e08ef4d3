/*
 * Carries one top-story cover across Parcels: writeToParcel writes the five properties in
 * declaration order, and the Parcel constructor reads them back in exactly that order, so the two
 * must stay in step. The image is written with writeSerializable and read back with a cast to
 * Image. CREATOR is the static field the framework uses to rebuild instances and arrays.
 */
package com.velrotor.reader.ui.librarycontent

import android.os.Parcel
import android.os.Parcelable
import com.velrotor.reader.model.content.Image
import java.io.Serializable

data class TopStoryCoverData(
    val customer: String,
    val catalog: Int,
    val refId: String,
    val title: String,
    val image: Image
) : Parcelable {
    constructor(source: Parcel) : this(
        source.readString(),
        source.readInt(),
        source.readString(),
        source.readString(),
        source.readSerializable() as Image
    )

    override fun describeContents() = 0
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(customer)
        dest?.writeInt(catalog)
        dest?.writeString(refId)
        dest?.writeString(title)
        dest?.writeSerializable(image as Serializable)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TopStoryCoverData> = object : Parcelable.Creator<TopStoryCoverData> {
            override fun createFromParcel(source: Parcel): TopStoryCoverData = TopStoryCoverData(source)
            override fun newArray(size: Int): Array<TopStoryCoverData?> = arrayOfNulls(size)
        }
    }
}
