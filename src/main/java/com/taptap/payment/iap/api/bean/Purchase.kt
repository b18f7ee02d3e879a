/*
 * Holds one purchase record that kotlinx.serialization can serialize and that Android can pass
 * through a Parcel. writeToParcel writes the fields in constructor order, and Creator reads them
 * back in that same order. The nullable purchaseTime and acknowledged are each written with a
 * leading int presence flag, so null survives the round trip. CREATOR is the entry point Android
 * uses to rebuild instances.
 */
package com.taptap.payment.iap.api.bean

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IntDef
import kotlinx.serialization.Serializable

@Serializable
data class Purchase(
    val obfuscatedAccountId: String? = null,
    val orderId: String? = null,
    val purchaseState: Int = 0,
    val productId: String? = null,
    val quantity: Int = 0,
    val orderToken: String? = null,
    val purchaseToken: String? = null,
    var purchaseTime: Long? = null,
    val acknowledged: Boolean? = null,
): Parcelable {

    /**
     * purchaseState stays a plain Int, and with SOURCE retention this check exists only for lint,
     * so any value is accepted at runtime.
     */
    @IntDef(
        value = [
            PurchaseState.UNSPECIFIED_STATE,
            PurchaseState.PURCHASED,
            PurchaseState.PENDING]
    )
    @Retention(AnnotationRetention.SOURCE)
    annotation class PurchaseState {
        companion object {
            /** A purchase is in an undefined state.  */
            const val UNSPECIFIED_STATE = 0

            /** A purchase has been purchased and billed.  */
            const val PURCHASED = 1

            /** A purchase is waiting to be billed.  */
            const val PENDING = 2
        }
    }

    /**
     * 实现Parcelable.Creator接口和对应的构造方法
     */
    class Creator: Parcelable.Creator<Purchase> {
        /**
         * 当我们从parcel中还原对象时会调用此方法。
         * 要求必须返回1个指定类的实例
         */
        override fun createFromParcel(parcel: Parcel): Purchase {
            // 这里必须按照和writeToParcel()一样的顺序读取
            with(parcel) {
                // Each optional field is rebuilt from its presence flag: for example, acknowledged
                // written as 1,1 reads back as true, and a single 0 reads back as null.
                return Purchase(
                    readString(),
                    readString(),
                    readInt(),
                    readString(),
                    readInt(),
                    readString(),
                    readString(),
                    if (readInt() == 0) null else readLong(),
                    if (readInt() == 0) null else readInt() != 0
                )
            }
        }
        /**
         * 创建类的对象数组
         */
        override fun newArray(size: Int): Array<Purchase?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field on Purchase, which is where Android's
         * Parcelable lookup expects it.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Purchase> = Creator()
    }

    /**
     * 返回内容描述标识：主要用于记录和处理文件描述符。一般返回0或者CONTENTS_FILE_DESCRIPTOR
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * 将对象序列化进parcel
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(obfuscatedAccountId)
        dest.writeString(orderId)
        dest.writeInt(purchaseState)
        dest.writeString(productId)
        dest.writeInt(quantity)
        dest.writeString(orderToken)
        dest.writeString(purchaseToken)
        // purchaseTime is a var, so a local copy is needed for the null check to smart-cast to
        // Long.
        val purchaseTime = this.purchaseTime
        if (purchaseTime == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeLong(purchaseTime)
        }
        // Two ints are written here, a presence flag and then 1 or 0 for the value.
        if (acknowledged == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(if (acknowledged) 1 else 0)
        }
    }

}
