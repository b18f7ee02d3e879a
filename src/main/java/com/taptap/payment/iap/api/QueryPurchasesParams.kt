/*
 * Carries an openId and clientId for a purchase query; the private constructor copies both from
 * the Builder into read-only properties.
 */
package com.taptap.payment.iap.api

class QueryPurchasesParams private constructor(builder: Builder) {
    /**
     * 获取openId
     *
     * @return openId
     */
    val openId = builder.openId

    /**
     * 获取clientId
     *
     * @return clientId
     */
    val clientId = builder.clientId

    class Builder {
        internal var openId: String? = null
        internal var clientId: String? = null

        /**
         * @param openId openId
         * @return builder
         */
        fun setOpenId(openId: String?): Builder {
            this.openId = openId
            return this
        }

        /**
         * @param clientId clientId
         * @return builder
         */
        fun setClientId(clientId: String?): Builder {
            this.clientId = clientId
            return this
        }

        /**
         * Nothing is validated, so either value may stay null.
         */
        fun build(): QueryPurchasesParams {
            return QueryPurchasesParams(this)
        }
    }

    companion object {
        /**
         *
         * @return builder
         */
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
