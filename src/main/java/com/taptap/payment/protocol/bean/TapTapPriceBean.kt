/*
 * Holds a price (fee, tax, amount, currency, display strings, discount rate), read from JSON
 * through kotlinx.serialization and passed between Android components as a Parcelable.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TapTapPriceBean(
    var fee: Int = 0,
    var tax: Int = 0,
    var amount: Long = 0L,
    var currency: String = "",
    @SerialName("formatted_price")
    var formatPrice: String = "",
    // 展示原价
    @SerialName("original_price")
    var originalPrice: String = "",
    // 商品打折的折扣率
    @SerialName("discount_rate")
    var discountRate: Int = 0,
) : Parcelable {

    /**
     * The write order is the parcel format, and createFromParcel reads it back in the same
     * sequence, so adding or reordering a field means changing both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(fee)
        parcel.writeInt(tax)
        parcel.writeLong(amount)
        parcel.writeString(currency)
        parcel.writeString(formatPrice)
        parcel.writeString(originalPrice)
        parcel.writeInt(discountRate)
    }

    override fun describeContents(): Int = 0

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which Android needs to find it when
         * unparcelling.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TapTapPriceBean> = Creator()
    }

    class Creator : Parcelable.Creator<TapTapPriceBean> {
        override fun createFromParcel(parcel: Parcel): TapTapPriceBean {
            return TapTapPriceBean(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<TapTapPriceBean?> {
            return arrayOfNulls(size)
        }
    }
}
