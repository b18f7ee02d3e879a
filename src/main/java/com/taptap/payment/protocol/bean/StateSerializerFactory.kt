package com.taptap.payment.protocol.bean

import kotlinx.serialization.KSerializer

// Supplies a new instance of the custom serializer for PurchaseInternalBean.State.
internal object StateSerializerFactory : () -> KSerializer<Any> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): KSerializer<Any> {
        // The unchecked cast is needed because invoke must return KSerializer<Any>.
        return PurchaseInternalBean.State.Serializer() as KSerializer<Any>
    }
}
