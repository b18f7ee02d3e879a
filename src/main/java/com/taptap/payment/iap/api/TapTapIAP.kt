/*
 * Public entry point for in-app purchases: each request method forwards to a TapTapIAPImpl owned
 * by the instance, and the two query calls add the client ID held by TapIAPStarter. Instances come
 * only from Builder.build, which returns null when TapIAPStarter reports no initialization, so
 * callers must initialize the SDK first and handle a null result. The builder's one option,
 * imageAllowHardware, is set on the implementation before the instance is returned.
 */
package com.taptap.payment.iap.api

import android.app.Activity
import com.taptap.payment.iap.impl.TapTapIAPImpl
import com.taptap.payment.iap.initializers.TapIAPStarter
import com.taptap.payment.protocol.bean.TapPaymentResult
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException

/**
 * TapTap支付相关API
 */
class TapTapIAP private constructor() {
    /**
     * Each TapTapIAP gets its own implementation object, so settings such as allowHardware apply
     * per instance.
     */
    private val iap: TapTapIAPImpl = TapTapIAPImpl()

    /**
     * 确认消费凭证
     *
     * @param params   参数
     * @param listener 确认消费回调
     */
    fun finishPurchaseAsync(
        params: FinishPurchaseParams,
        listener: FinishPurchaseResponseListener
    ) {
        iap.finishPurchaseAsync(params, listener)
    }

    /**
     * 发起内购
     *
     * @param activity 活动实例
     * @param params   商品信息参数请求
     * @param listener 支付结果回调请求
     */
    fun launchBillingFlow(
        activity: Activity,
        params: BillingFlowParams,
        listener:
        PurchaseUpdatedListener?
    ): TapPaymentResult {
        return iap.launchBillingFlow(activity, params, listener)
    }

    /**
     * 查询商品信息
     *
     * @param params   请求参数
     * @param listener 商品信息查询回调
     */
    fun queryProductDetailsAsync(
        params: QueryProductDetailsParams,
        listener: ProductDetailsResponseListener
    ) {
        // The client ID is read from TapIAPStarter at each call, not captured when the instance
        // was built.
        iap.queryProductDetailsAsync(params, TapIAPStarter.clientId, listener)
    }

    /**
     * 查询未消费的购买信息
     *
     * @param listener 未消费的购买信息查询回调
     */
    fun queryUnfinishedPurchaseAsync(listener: PurchasesResponseListener) {
        iap.queryUnfinishedPurchaseAsync(TapIAPStarter.clientId, listener)
    }

    /**
     * 用于构建[com.taptap.payment.iap.api.TapTapIAP]
     */
    class Builder {
        private var imageAllowHardware: Boolean = true
        fun imageAllowHardware(imageAllowHardware: Boolean = true): Builder {
            this.imageAllowHardware = imageAllowHardware
            return this
        }

        /**
         * 构建TapIAP实例
         *
         * @return 构建好的TapIAP实例
         */
        fun build(): TapTapIAP? {
            // Initialization is checked on every build. A failure is only logged, with the
            // exception passed along for its stack trace, and the caller gets null instead of a
            // thrown error.
            if (!TapIAPStarter.hasInited()) {
                TapLogger.loge(
                    TAG,
                    "TapPayment has not been initialized." +
                            " Please call TapTapSdk.init(context, sdkOptions)",
                    TapSdkNotInitializedException(
                        "TapPayment has not been initialized." +
                                " Please call TapTapSdk.init(context, sdkOptions)"
                    )
                )
                return null
            }
            val payment = TapTapIAP()
            payment.iap.allowHardware = imageAllowHardware
            return payment
        }
    }

    companion object {
        /**
         * TAG is a var, so any code can change the log tag that build uses.
         */
        var TAG = "TapPayment"

        @JvmStatic
        fun newBuilder(): Builder {
            return Builder()
        }
    }
}
