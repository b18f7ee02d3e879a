// Stand-in for Stripe Android's card and confirm parameters (billing SDK, not rebuilt): CardParams,
// PaymentMethodCreateParams and ConfirmPaymentIntentParams with only what this SDK calls.
package com.stripe.android.model

import android.os.Parcel
import android.os.Parcelable

class CardParams(
    val number: String,
    val expMonth: Int,
    val expYear: Int,
    val cvc: String?
)

/**
 * Only the card is kept and parcelled here. Stripe's PaymentMethodCreateParams also carries
 * billing details, metadata and other payment-method types.
 */
class PaymentMethodCreateParams private constructor(val card: CardParams) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(card.number)
        dest.writeInt(card.expMonth)
        dest.writeInt(card.expYear)
        dest.writeString(card.cvc)
    }

    companion object {
        fun createCard(card: CardParams) = PaymentMethodCreateParams(card)

        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentMethodCreateParams> {
            override fun createFromParcel(source: Parcel) = PaymentMethodCreateParams(
                CardParams(source.readString()!!, source.readInt(), source.readInt(), source.readString())
            )

            override fun newArray(size: Int) = arrayOfNulls<PaymentMethodCreateParams>(size)
        }
    }
}

class ConfirmPaymentIntentParams private constructor(
    val clientSecret: String,
    val paymentMethodId: String?,
    val paymentMethodCreateParams: PaymentMethodCreateParams?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(clientSecret)
        dest.writeString(paymentMethodId)
        dest.writeParcelable(paymentMethodCreateParams, flags)
    }

    companion object {
        fun createWithPaymentMethodId(paymentMethodId: String, clientSecret: String) =
            ConfirmPaymentIntentParams(clientSecret, paymentMethodId, null)

        fun createWithPaymentMethodCreateParams(
            paymentMethodCreateParams: PaymentMethodCreateParams,
            clientSecret: String
        ) = ConfirmPaymentIntentParams(clientSecret, null, paymentMethodCreateParams)

        @JvmField
        val CREATOR = object : Parcelable.Creator<ConfirmPaymentIntentParams> {
            override fun createFromParcel(source: Parcel) = ConfirmPaymentIntentParams(
                source.readString()!!,
                source.readString(),
                source.readParcelable(PaymentMethodCreateParams::class.java.classLoader)
            )

            override fun newArray(size: Int) = arrayOfNulls<ConfirmPaymentIntentParams>(size)
        }
    }
}
