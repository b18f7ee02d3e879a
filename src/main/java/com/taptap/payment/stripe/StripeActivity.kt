/*
 * Runs one Stripe payment-intent confirmation inside its own activity and reports how it ended.
 * onCreate reads the publishable key and order id from intent extras or saved state, builds a
 * PaymentLauncher whose callback is onPaymentResult, and confirms the parcelled params when the
 * launch flag is set. Every outcome goes through returnResult, which passes null on success or a
 * PaymentException to the result callback and then finishes the activity. Each failure or cancel
 * path also records an end type through the optional tech-track service first.
 */
package com.taptap.payment.stripe

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.stripe.android.core.exception.APIConnectionException
import com.stripe.android.core.exception.APIException
import com.stripe.android.core.exception.RateLimitException
import com.stripe.android.exception.CardException
import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.payments.paymentlauncher.PaymentLauncher
import com.stripe.android.payments.paymentlauncher.PaymentResult
import com.taptap.payment.protocol.ITapSDKManager
import com.taptap.payment.protocol.R
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.track.ITapPayTechTrack
import com.taptap.payment.stripe.convert.StripeErrorConvert
import com.taptap.sdk.servicemanager.ServiceManager

class StripeActivity : AppCompatActivity() {

    /**
     * Resolved lazily from the service manager and may be null; only its context is used, to build
     * card error text.
     */
    private val tapSDKManager: ITapSDKManager? by lazy {
        ServiceManager.getService(ITapSDKManager::class.java)
    }

    /**
     * Optional service; every tracking call uses a safe call, so when it is missing, tracking is
     * skipped and the payment flow is unchanged.
     */
    private val techTrack: ITapPayTechTrack? by lazy {
        ServiceManager.getService(ITapPayTechTrack::class.java)
    }

    private lateinit var launcher: PaymentLauncher

    private var publishableKey: String? = null
    private var orderId: String? = null

    /**
     * Uses the exception's own message, and falls back to the generic localized failure text only
     * when that message is null.
     */
    private fun explain(e: APIException, ctx: Context): String {
        return e.message ?: ctx.getString(R.string.page_purchase_on_payment_failed)
    }

    private fun getPaymentException(result: PaymentResult.Failed): PaymentException {

        // Branches are tested in order and the first match wins, so the connection and rate-limit
        // cases are checked before the general APIException case; any other throwable maps to
        // INTERNAL_SERVER_ERROR.
        return when (result.throwable) {
            is CardException -> {
                techTrack?.setPaymentDurationEndType(
                    "stripe_card_error",
                    result.throwable.message ?: ""
                )
                val e = result.throwable as CardException
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    StripeErrorConvert.explain(
                        tapSDKManager?.context,
                        e.declineCode ?: e.code ?: ""
                    )
                )
            }
            is APIConnectionException -> {
                techTrack?.setPaymentDurationEndType(
                    "STRIPE_API_CONNECTION_ERROR",
                    result.throwable.message ?: ""
                )
                PaymentException(
                    ErrorCode.NETWORK_ERROR,
                    getString(R.string.page_purchase_on_network_error)
                )
            }
            is RateLimitException -> {
                // Too many requests made to the API too quickly
                techTrack?.setPaymentDurationEndType(
                    "STRIPE_RATE_LIMIT_ERROR",
                    result.throwable.message ?: ""
                )
                PaymentException(
                    ErrorCode.PAYMENT_TOO_MANY_REQUEST,
                    getString(R.string.page_purchase_on_too_many_request)
                )
            }
            is APIException -> {
                techTrack?.setPaymentDurationEndType(
                    "STRIPE_API_ERROR",
                    result.throwable.message ?: ""
                )
                PaymentException(
                    ErrorCode.PAYMENT_FAILED,
                    explain(result.throwable as APIException, this)
                )
            }
            else -> {
                techTrack?.setPaymentDurationEndType(
                    "STRIPE_INTERNAL_SERVER_ERROR",
                    result.throwable.message ?: ""
                )
                PaymentException(
                    ErrorCode.INTERNAL_SERVER_ERROR,
                    getString(R.string.page_purchase_on_internal_server_error)
                )
            }
        }
    }

    private fun onPaymentResult(paymentResult: PaymentResult) {
        // Completed maps to null, which the callback receives as success; Canceled and Failed each
        // map to a PaymentException with its own error code.
        returnResult(
            when (paymentResult) {
                is PaymentResult.Completed -> {
                    null
                }
                is PaymentResult.Canceled -> {
                    techTrack?.setPaymentDurationEndType(
                        "user_cancel_purchase",
                        "user_cancel_purchase"
                    )
                    PaymentException(ErrorCode.PAYMENT_CANCEL, "Stripe user cancel purchase")
                }
                is PaymentResult.Failed -> {
                    getPaymentException(paymentResult)
                }
            }
        )
    }

    /**
     * The callback runs before finish, so the outcome is reported while the activity closes; when
     * no callback is returned, nothing is reported but the activity still finishes.
     */
    private fun returnResult(exception: Throwable?) {
        getStripeResultCallback()?.onResult(exception)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        techTrack?.setPaymentDurationOpenUrlTime()
        // Intent extras take precedence, and the saved bundle is consulted only when the extra is
        // missing, for example when the intent has no token but a saved state does.
        publishableKey =
            intent.extras?.getString(ARG_TOKEN_KEY) ?: savedInstanceState?.getString(ARG_TOKEN_KEY)
        orderId =
            intent.extras?.getString(ARG_ORDER_ID_KEY)
                ?: savedInstanceState?.getString(ARG_ORDER_ID_KEY)

        val publishKey = publishableKey
        // The key is checked first, so when both key and order id are missing, only the key error
        // is reported.
        if (publishKey == null) {
            techTrack?.setPaymentDurationEndType(
                "stripe_publishable_key_is_null",
                "publishableKey is null"
            )
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "publishableKey is null"))
            return
        } else if (orderId == null) {
            // Reuses the same end type as the missing-key case; only the detail message tells the
            // two apart.
            techTrack?.setPaymentDurationEndType(
                "stripe_publishable_key_is_null",
                "orderId is null"
            )
            returnResult(PaymentException(ErrorCode.PAYMENT_FAILED, "orderId is null"))
            return
        }

        // Created on every onCreate that passes the checks, including runs where no new
        // confirmation is started below.
        launcher = PaymentLauncher.create(
            activity = this,
            publishableKey = publishKey,
            stripeAccountId = null,
            callback = ::onPaymentResult
        )
        // Without the launch flag, no confirmation starts here and this method does not finish the
        // activity.
        if (intent.extras?.getBoolean(ARG_LAUNCH_KEY) == true) {
            val params: ConfirmPaymentIntentParams? =
                intent.extras?.getParcelable(ARG_PARAMS_KEY)
            if (params != null) {
                // Clearing the flag before confirming means that a recreated activity with the
                // same intent skips the confirm call instead of confirming a second time.
                intent.removeExtra(ARG_LAUNCH_KEY)
                launcher.confirm(params)
            } else {
                techTrack?.setPaymentDurationEndType(
                    "stripe_data_is_null",
                    "ConfirmPaymentIntentParams is null"
                )
                returnResult(
                    PaymentException(
                        ErrorCode.PAYMENT_FAILED,
                        "ConfirmPaymentIntentParams is null"
                    )
                )
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the key is written here; after a restore, the order id can come only from the
        // intent extras.
        outState.putString(ARG_TOKEN_KEY, publishableKey)
    }

    companion object {
        /**
         * Bundle and intent-extra keys shared by the caller that starts this activity and by
         * onCreate.
         */
        const val ARG_PARAMS_KEY = "params"
        const val ARG_ERROR_KEY = "error"
        const val ARG_LAUNCH_KEY = "launch"
        const val ARG_TOKEN_KEY = "token"
        const val ARG_ORDER_ID_KEY = "orderId"
    }

}
