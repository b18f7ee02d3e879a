/*
 * The session fields live in this one singleton and every event reads them; paymentStart should
 * run first to fill the order and business type, and a login success refreshes openId. Page
 * objects share trace through the base class, each adding its page name and keeping its own view
 * clock.
 */
package com.taptap.payment.checkout.track

import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.protocol.bean.PaymentBusinessType
import com.taptap.payment.protocol.track.PaymentTrackManager
import org.json.JSONObject

/**
 * Business events of the checkout pages, each sent as an EventTrackingData with the session
 * context (session, order, business type, client and open id) in ctx.
 */
internal object CheckOutBusinessTrack {

    /**
     * Empty until set; paymentStart creates one only while it is still empty, so an id from
     * setSessionId or an earlier payment is reused.
     */
    private var sessionId: String = ""
    /**
     * Empty until paymentStart; events traced before it send an empty order id and business type.
     */
    private var referenceOrderId: String = ""
    private var businessType: String = ""
    private var openId: String = ""

    /**
     * Set by a caller that tracks the same session (IAP); otherwise paymentStart creates one.
     */
    fun setSessionId(sessionId: String) {
        this.sessionId = sessionId
    }

    fun setOpenId(openId: String) {
        this.openId = openId
    }

    private fun trace(action: String, page: String? = null, objectType: String? = null, args: Map<String, Any?>? = null) {
        // ctx is rebuilt on each event from the current fields, so a later setOpenId shows in
        // later events only.
        val ctx = JSONObject()
            .put("session_id", sessionId)
            .put("reference_order_id", referenceOrderId)
            .put("business_type", businessType)
            .put("client_id", TapCheckoutStarter.clientId)
            .put("open_id", openId)
        // args is wrapped as a JSONObject only when given; without args, null is passed.
        PaymentTrackManager.traceBusiness(
            EventTrackingData(action, page, objectType, args?.let { JSONObject(it) }, ctx).toMap()
        )
    }

    /**
     * Sets the order and business type before tracing, so payment_start already carries them.
     */
    fun paymentStart(referenceOrderId: String, businessType: PaymentBusinessType) {
        if (sessionId.isEmpty()) {
            sessionId = TrackSessionCreator.createSessionId()
        }
        this.referenceOrderId = referenceOrderId
        this.businessType = businessType.name
        trace("payment_start")
    }

    fun paymentPageLoad() = trace("page_load", "payment_activity")

    fun paymentToLogin(tapClientInstalled: Boolean) =
        trace("to_login", args = mapOf("tap_client_installed" to tapClientInstalled))

    /**
     * Stores openId before tracing, so this login_result already carries the new id.
     */
    fun paymentLoginSucceedResult(openId: String) {
        this.openId = openId
        trace("login_result", args = mapOf("result" to "succeed"))
    }

    fun paymentLoginCancelResult() = trace("login_result", args = mapOf("result" to "cancel"))

    fun paymentLoginFailedResult() = trace("login_result", args = mapOf("result" to "failed"))

    /**
     * pageView starts the page's clock, pageTime reports the time since.
     */
    open class Page(protected val page: String) {
        // Zero until pageView, so pageTime without an earlier pageView reports now minus 0, the
        // milliseconds since the epoch.
        private var pageViewTime = 0L

        fun viewDialog() = trace("view", page, "dialog")

        fun pageView() {
            pageViewTime = System.currentTimeMillis()
            trace("page_view", page)
        }

        // duration is in milliseconds: a pageView at 1000 and pageTime at 4500 send 3500. The
        // clock is not reset, so a second call measures from the same pageView.
        fun pageTime() = trace("page_time", page, args = mapOf("duration" to System.currentTimeMillis() - pageViewTime))

        protected fun event(action: String, objectType: String, args: Map<String, Any?>) = trace(action, page, objectType, args)
    }

    /**
     * Each page object is a single instance, so its clock is shared by every caller using that
     * page.
     */
    object CheckoutPage : Page("checkout_page") {
        fun clickPaymentMethod(method: String) = event("click", "payment_method", mapOf("method" to method))

        fun viewPaymentMethod(method: String) = event("view", "payment_method", mapOf("method" to method))

        fun clickBuy(method: String, hasMethod: Boolean) =
            event("click", "buy_button", mapOf("method" to method, "has_method" to hasMethod))

        fun navToCreateNewPage(newCard: Boolean) = event("navigate", "create_new_card_page", mapOf("new_card" to newCard))
    }

    object CreateNewPage : Page("create_new_card_page") {
        fun clickBuy(cardValid: Boolean) = event("click", "buy_button", mapOf("card_valid" to cardValid))
    }

    object StatusPage : Page("status_page") {
        /**
         * The state name is sent as the object type, with empty args rather than none.
         */
        fun viewState(state: String) = event("view", state, emptyMap())

        fun addCardResult(succeed: Boolean, errorCode: String) =
            event("result", "add_card", mapOf("succeed" to succeed, "error_code" to errorCode))

        fun paymentResult(method: String, succeed: Boolean, errorCode: String) =
            event("result", "payment", mapOf("method" to method, "succeed" to succeed, "error_code" to errorCode))

        fun clickConfirmDialogSureButton(transactionId: String?) =
            event("click", "confirm_dialog_sure_button", mapOf("transaction_id" to transactionId))

        fun clickConfirmDialogCancelButton(transactionId: String?) =
            event("click", "confirm_dialog_cancel_button", mapOf("transaction_id" to transactionId))

        fun viewConfirmPaymentDialog(transactionId: String?) =
            event("view", "confirm_payment_dialog", mapOf("transaction_id" to transactionId))
    }
}
