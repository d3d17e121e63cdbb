/*
 * Immutable width and height pair that can be sent through a Parcel; the Parcel constructor reads
 * the two ints in the same order writeToParcel writes them.
 */
package com.renratia.lifeshop.utils

import android.os.Parcel
import android.os.Parcelable

data class Size2(val width: Int, val height: Int) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Consistent with equals: Size2(2, 3) hashes to 31 * 2 + 3 = 65.
     */
    override fun hashCode(): Int {
        return 31 * width + height
    }

    override fun toString(): String {
        return "$width x $height"
    }

    companion object CREATOR : Parcelable.Creator<Size2> {
        override fun createFromParcel(parcel: Parcel): Size2 {
            return Size2(parcel)
        }

        override fun newArray(size: Int): Array<Size2?> {
            return arrayOfNulls(size)
        }
    }
}
