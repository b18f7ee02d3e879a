/*
 * Holds all inputs for one checkout and is Parcelable so it can travel in an Intent. writeToParcel
 * and createFromParcel must handle the fields in the same order. merchantId and transactionId are
 * the only nullable fields.
 */
package com.taptap.payment.checkout.api.bean

import android.os.Parcel
import android.os.Parcelable
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.bean.TapTapGoodsDetail
import com.taptap.payment.protocol.bean.TapTapPriceBean

data class TapTapCheckOutParams(
    val referenceOrderId: String,
    val businessType: PaymentBusinessType,
    val merchantId: String?,//业务商id
    val goodsDetail: TapTapGoodsDetail,
    val extra: String,
    val description: String,
    val totalPrice: TapTapPriceBean,
    val transactionId: String?  // TapTap交易id，可不传
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(referenceOrderId)
        // The enum is stored by its name and restored with valueOf, which throws
        // IllegalArgumentException for a name that is not a constant.
        parcel.writeString(businessType.name)
        parcel.writeString(merchantId)
        parcel.writeParcelable(goodsDetail, flags)
        parcel.writeString(extra)
        parcel.writeString(description)
        parcel.writeParcelable(totalPrice, flags)
        parcel.writeString(transactionId)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<TapTapCheckOutParams> {
        override fun createFromParcel(parcel: Parcel): TapTapCheckOutParams {
            // Non-null fields are asserted with !!, so a parcel where one of them reads as null
            // fails with a NullPointerException instead of building a partial object.
            return TapTapCheckOutParams(
                parcel.readString()!!,
                PaymentBusinessType.valueOf(parcel.readString()!!),
                parcel.readString(),
                parcel.readParcelable(TapTapCheckOutParams::class.java.classLoader)!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readParcelable(TapTapCheckOutParams::class.java.classLoader)!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<TapTapCheckOutParams?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TapTapCheckOutParams> = Creator()
    }
}
