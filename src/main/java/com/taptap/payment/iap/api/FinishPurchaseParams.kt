package com.taptap.payment.iap.api

/**
 * 确认消费凭证信息
 */
class FinishPurchaseParams private constructor() {
    /**
     * 获取内部消费订单号
     *
     * @return 内部消费订单号
     */
    var id: String? = null
        /**
         * With the private setter and private constructor, only the Builder can produce a filled
         * instance.
         */
        private set

    /**
     * 获取消费凭证
     *
     * @return 消费凭证
     */
    var purchaseToken: String? = null
        private set

    /**
     * 消费凭证请求参数构建类
     * 1、设置消费凭证
     * 2、设置内部消费订单号
     */
    class Builder {
        private var purchaseToken: String? = null
        private var id: String? = null

        /**
         * 设置交易凭证 必传
         * 设置消费凭证
         *
         * @param token 消费凭证
         * @return builder
         */
        fun setPurchaseToken(token: String?): Builder {
            purchaseToken = token
            return this
        }

        /**
         * 设置内部消费订单号 可选
         *
         * @param id 内部消费订单号
         * @return builder
         */
        fun setId(id: String?): Builder {
            this.id = id
            return this
        }

        /**
         * 构建参数
         *
         * @return 参数实例
         */
        fun build(): FinishPurchaseParams {
            // The token is the only required field. A missing id is allowed and stays null. The
            // check runs before any instance is created.
            if (purchaseToken == null) {
                throw IllegalArgumentException("Purchase token must be set")
            }
            val params = FinishPurchaseParams()
            params.id = id
            params.purchaseToken = purchaseToken
            return params
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
