/*
 * Describes a product lookup request: each Product pairs an ID with a type string, and the outer
 * params carry a list of them. Both builders pass themselves to a constructor, which copies their
 * fields into read-only vals, so later setter calls do not affect objects already built. No value
 * is checked, and a null or empty list passes through as given.
 */
package com.taptap.payment.iap.api

/**
 * 查询商品参数信息
 */
class QueryProductDetailsParams(builder: Builder) {
    /**
     * 获取商品列表
     *
     * @return 商品列表
     */
    val productList = builder.productList

    /**
     * 商品参数请求参数
     * 1、设置商品信息
     */
    class Builder {
        internal var productList: List<Product>? = null

        /**
         * 设置商品列表
         *
         * @param productList 商品列表
         * @return builder
         */
        fun setProductList(productList: List<Product>?): Builder {
            this.productList = productList
            return this
        }

        /**
         * 构建请求参数实例
         *
         * @return 参数实例
         */
        fun build(): QueryProductDetailsParams {
            return QueryProductDetailsParams(this)
        }
    }

    /**
     * 商品信息
     */
    class Product private constructor(builder: Builder) {
        /**
         * 获取商品 ID
         *
         * @return 商品 ID
         */
        val productId = builder.productId

        /**
         * 获取商品类型
         *
         * @return 商品类型
         */
        val productType = builder.productType

        class Builder {
            internal var productId: String? = null
            /**
             * The product type is free text, and nothing here checks it against known types.
             */
            internal var productType: String? = null
            fun setProductId(productId: String?): Builder {
                this.productId = productId
                return this
            }

            fun setProductType(productType: String?): Builder {
                this.productType = productType
                return this
            }

            /**
             * Product's constructor is private, so this build is the only way to create one.
             */
            fun build(): Product {
                return Product(this)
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
