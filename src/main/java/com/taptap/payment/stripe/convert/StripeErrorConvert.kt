/*
 * Turns Stripe decline and error codes into localized, user-facing messages. explain maps each
 * known code to one of a small set of string resources and sends any other code to a generic
 * payment-failed string from the protocol module. It then resolves that resource through the
 * context held by the SDK manager service, which is looked up once and cached. If that manager or
 * its context is unavailable, the caller gets the raw code back. name reports this converter as
 * "stripe".
 */
package com.taptap.payment.stripe.convert

import android.content.Context
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.error.IPaymentErrorConvert
import com.taptap.payment.stripe.R
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent

/**
 * A singleton, so the service lookup below is shared by every caller.
 */
object StripeErrorConvert : IPaymentErrorConvert {

    init {
        // Makes sure the service manager component is initialized first
        ServiceManagerComponent
    }

    /**
     * Resolved on the first explain call. Lazy keeps whatever it gets, including null, so a
     * missing service at that moment means every later call also falls back to the raw code.
     */
    private val tapSDKManager: ITapSDKManager? by lazy {
        ServiceManager.getService(ITapSDKManager::class.java)
    }

    /**
     * Same key that StripeCapacity.isStripePaymentMethod accepts as the Stripe method name.
     */
    override fun name(): String {
        return "stripe"
    }

    /**
     * 解释错误码，在某些支付渠道有效
     *
     * @param error 错误码，无法翻译时原样返回
     * @return 翻译解释后的错误文案
     */
    override fun explain(
        context: Context?,
        error: String
    ): String {
        // Many codes share one message. For example, "invalid_cvc" and "incorrect_number" both
        // give the information-incorrect text, "card_velocity_exceeded" is shown as insufficient
        // funds, and "incorrect_zip" is shown as unusual activity.
        return when (error) {
            //通用
            "incorrect_number" -> R.string.stripe_card_exception_information_incorrect
            "invalid_number" -> R.string.stripe_card_exception_information_incorrect
            "invalid_expiry_month" -> R.string.stripe_card_exception_expired
            "invalid_expiry_year" -> R.string.stripe_card_exception_expired
            "invalid_cvc" -> R.string.stripe_card_exception_information_incorrect
            "expired_card" -> R.string.stripe_card_exception_expired
            "incorrect_cvc" -> R.string.stripe_card_exception_information_incorrect
            "incorrect_zip" -> R.string.stripe_card_exception_unusual_activity
            "processing_error" -> R.string.stripe_card_exception_unusual_activity
            //特定延展
            "insufficient_funds" -> R.string.stripe_card_exception_insufficient_funds
            "do_not_honor" -> R.string.stripe_card_exception_declined
            "transaction_not_allowed" -> R.string.stripe_card_exception_declined
            "stop_payment_order" -> R.string.stripe_card_exception_declined
            "service_not_allowed" -> R.string.stripe_card_exception_declined
            "authentication_required" -> R.string.stripe_card_exception_declined
            "approve_with_id" -> R.string.stripe_card_exception_declined
            "call_issuer" -> R.string.stripe_card_exception_declined
            "card_not_supported" -> R.string.stripe_card_exception_declined
            "card_velocity_exceeded" -> R.string.stripe_card_exception_insufficient_funds
            "currency_not_supported" -> R.string.stripe_card_exception_currency_not_supported
            "do_not_try_again" -> R.string.stripe_card_exception_declined
            "duplicate_transaction" -> R.string.stripe_card_exception_unusual_activity
            "fraudulent" -> R.string.stripe_card_exception_declined
            "generic_decline" -> R.string.stripe_card_exception_declined
            "incorrect_pin" -> R.string.stripe_card_exception_unusual_activity
            "invalid_account" -> R.string.stripe_card_exception_declined
            "invalid_pin" -> R.string.stripe_card_exception_unusual_activity
            "issuer_not_available" -> R.string.stripe_card_exception_declined
            "lost_card" -> R.string.stripe_card_exception_declined
            "merchant_blacklist" -> R.string.stripe_card_exception_declined
            "new_account_information_available" -> R.string.stripe_card_exception_not_valid
            "no_action_taken" -> R.string.stripe_card_exception_declined
            "not_permitted" -> R.string.stripe_card_exception_declined
            "offline_pin_required" -> R.string.stripe_card_exception_declined
            "online_or_offline_pin_required" -> R.string.stripe_card_exception_declined
            "pickup_card" -> R.string.stripe_card_exception_declined
            "pin_try_exceeded" -> R.string.stripe_card_exception_unusual_activity
            "reenter_transaction" -> R.string.stripe_card_exception_declined
            "restricted_card" -> R.string.stripe_card_exception_declined
            "revocation_of_all_authorizations" -> R.string.stripe_card_exception_declined
            "revocation_of_authorization" -> R.string.stripe_card_exception_declined
            "security_violation" -> R.string.stripe_card_exception_declined
            "stolen_card" -> R.string.stripe_card_exception_declined
            "testmode_decline" -> R.string.stripe_card_exception_test_mode_decline
            "try_again_later" -> R.string.stripe_card_exception_declined

            else -> com.taptap.payment.protocol.R.string.page_purchase_on_payment_failed
        }.let {
            // The when always yields a resource id, so only a null manager or context makes this
            // null. In that case the elvis returns error unchanged, and "lost_card" comes back as
            // "lost_card". An unknown code such as "foo" gets the generic failure text whenever a
            // context exists.
            tapSDKManager?.context?.getString(it)
        } ?: error
    }
}
