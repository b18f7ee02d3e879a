/*
 * Models a payment transaction that can travel as JSON through kotlinx.serialization or as an
 * Android Parcel. In JSON the state is sent as its integer code, while the Parcel path writes it
 * by enum name. writeToParcel and Creator.createFromParcel must match field for field, because a
 * Parcel has no keys. Price, both times and business type are each preceded by an int flag: 0 for
 * absent, 1 for present.
 */
package com.taptap.payment.protocol.bean

import android.os.Parcel
import android.os.Parcelable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonNames

/**
 * @param transactionId 交易 ID
 * @param status 交易状态
 *
 * @param extra 透传字段
 */
@Serializable
data class TapTapTransaction(
   // 交易 ID
   @SerialName("transaction_id") var transactionId: String,
   // 游戏方创建的交易id
   @SerialName("reference_order_id") var referenceOrderId: String,
   // 交易状态
   @JsonNames("status") var status: TransactionState = TransactionState.UNKNOWN,
   // 交易说明
   @SerialName("description") var description: String? = null,
   // 交易价格
   var price: TapTapPriceBean? = null,
   // 透传字段
   var extra: String? = null,
   // 交易创建时间
   @SerialName("create_time") var createTime: Long? = null,
   // 交易更新时间
   @SerialName("update_time") var updateTime: Long? = null,
   // 交易的支付渠道
   var method: PaymentMethodBean? = null,
   // 业务类型，也可从 "type" 读取
   @JsonNames("type") var businessType: PaymentBusinessType? = null,
) : Parcelable {

   // 判断交易是否支付完成
   fun isPaid(): Boolean = status == TransactionState.SUCCESS

   // 判断交易是否退款成功
   fun isRefund(): Boolean = status == TransactionState.REFUND_SUCCESS

   // 以整数 code 进行序列化
   @Serializable(with = TransactionState.Serializer::class)
   enum class TransactionState(val code: Int) {
      UNKNOWN(0),         // 未知状态

      PROCESSING(10),     // 交易处理中
      SUCCESS(11),        // 交易成功
      FAILURE(12),        // 交易失败

      REFUNDING(20),      // 退款中
      REFUND_SUCCESS(21), // 退款成功
      REFUND_FAILED(22),  // 退款失败

      ;

      companion object {
         /**
          * Searches the entries one by one, and any code not listed falls back to UNKNOWN instead
          * of throwing, so fromCode(11) gives SUCCESS and fromCode(5) gives UNKNOWN.
          */
         fun fromCode(code: Int) = values().find { it.code == code } ?: UNKNOWN
      }

      class Serializer : KSerializer<TransactionState> {

         /**
          * Declares the state as a primitive INT, so JSON carries a bare number such as 21 for
          * REFUND_SUCCESS instead of the enum name.
          */
         override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
            TransactionState::class.simpleName ?: "",
            PrimitiveKind.INT
         )

         override fun deserialize(decoder: Decoder): TransactionState {
            return TransactionState.fromCode(decoder.decodeInt())
         }

         override fun serialize(encoder: Encoder, value: TransactionState) {
            encoder.encodeInt(value.code)
         }
      }
   }

   override fun describeContents(): Int {
      return 0
   }

   override fun writeToParcel(parcel: Parcel, flags: Int) {
      parcel.writeString(transactionId)
      parcel.writeString(referenceOrderId)
      // Writes the enum name, not the code, because createFromParcel restores it with valueOf, so
      // both sides must agree on entry names.
      parcel.writeString(status.name)
      parcel.writeString(description)
      // Writes the presence flag first and then the price's own fields inline; the reader checks
      // the same flag before calling TapTapPriceBean.CREATOR.
      if (price == null) parcel.writeInt(0) else {
         parcel.writeInt(1)
         price?.writeToParcel(parcel, flags)
      }
      parcel.writeString(extra)
      if (createTime == null) parcel.writeInt(0) else {
         parcel.writeInt(1)
         parcel.writeLong(createTime!!)
      }
      if (updateTime == null) parcel.writeInt(0) else {
         parcel.writeInt(1)
         parcel.writeLong(updateTime!!)
      }
      // writeParcelable records the class along with the object, so no flag is needed here; the
      // reader passes this class's loader to resolve it.
      parcel.writeParcelable(method, flags)
      if (businessType == null) parcel.writeInt(0) else {
         parcel.writeInt(1)
         parcel.writeString(businessType!!.name)
      }
   }

   companion object {
      @JvmField
      val CREATOR: Parcelable.Creator<TapTapTransaction> = Creator()
   }

   class Creator : Parcelable.Creator<TapTapTransaction> {
      override fun createFromParcel(parcel: Parcel): TapTapTransaction {
         // Reads the arguments in the exact order writeToParcel wrote them, and the non-null
         // assertions on the first three strings rely on those values having been written.
         return TapTapTransaction(
            parcel.readString()!!,
            parcel.readString()!!,
            TransactionState.valueOf(parcel.readString()!!),
            parcel.readString(),
            if (parcel.readInt() == 0) null else TapTapPriceBean.CREATOR.createFromParcel(parcel),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            if (parcel.readInt() == 0) null else parcel.readLong(),
            parcel.readParcelable(TapTapTransaction::class.java.classLoader),
            when (parcel.readInt()) {
               // A flag of 0 means no business type was written and no string follows; any other
               // value means its enum name comes next.
               0 -> null
               else -> PaymentBusinessType.valueOf(parcel.readString()!!)
            }
         )
      }

      override fun newArray(size: Int): Array<TapTapTransaction?> {
         return arrayOfNulls(size)
      }
   }
}
