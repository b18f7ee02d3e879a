/*
 * Holds the inputs for starting a purchase: the nested ProductDetailsParams wraps one queried
 * ProductDetails, and the outer Builder collects that wrapper plus an optional account ID before
 * build copies both into a new BillingFlowParams. The properties have private setters, so callers
 * can read a built instance but cannot change it. Neither builder checks for null, so an untouched
 * builder yields an instance with both fields null.
 */
package com.taptap.payment.iap.api

import com.taptap.payment.iap.api.bean.ProductDetails

class BillingFlowParams {
    /**
     * 获取游戏角色ID
     *
     * @return 角色ID
     */
    var obfuscatedAccountId: String? = null
        private set

    /**
     * 商品信息参数
     * 查询到的商品信息
     *
     * @return 商品信息参数实例
     */
    var productDetailsParams: ProductDetailsParams? = null
        private set

    /**
     * 支付请求参数构建类
     * 1、设置商品信息
     * 2、设置游戏角色ID（可选）
     */
    class Builder {
        /**
         * Builder state is copied only when build runs, so one builder can make several instances,
         * and later setter calls do not change the fields of ones already built.
         */
        private var productDetailsParams: ProductDetailsParams? = null
        private var accountId: String? = null

        /**
         * 设置游戏角色ID（可选）
         *
         * @return builder
         */
        fun setObfuscatedAccountId(accountId: String?): Builder {
            this.accountId = accountId
            return this
        }

        /**
         * 设置购买所需商品信息
         *
         * @param productDetailsParams 商品信息参数
         * @return builder
         */
        fun setProductDetailsParams(productDetailsParams: ProductDetailsParams?): Builder {
            this.productDetailsParams = productDetailsParams
            return this
        }

        /**
         * 构建支付请求参数
         *
         * @return 支付请求参数
         */
        fun build(): BillingFlowParams {
            val params = BillingFlowParams()
            params.obfuscatedAccountId = accountId
            params.productDetailsParams = productDetailsParams
            return params
        }
    }

    /**
     * （查询到的）商品信息参数
     */
    class ProductDetailsParams private constructor(builder: Builder) {
        /**
         * 获取商品信息
         *
         * @return 商品信息
         */
        val productDetails = builder.productDetails

        /**
         * 商品信息参数构建类
         * 1、设置商品信息
         */
        class Builder {
            /**
             * The ProductDetailsParams constructor reads this at build time; internal keeps it out
             * of the public API outside the module.
             */
            internal var productDetails: ProductDetails? = null

            fun setProductDetails(productDetails: ProductDetails?): Builder {
                this.productDetails = productDetails
                return this
            }

            fun build(): ProductDetailsParams {
                return ProductDetailsParams(this)
            }
        }

        companion object {
            @JvmStatic
            fun newBuilder(): Builder {
                return Builder()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
