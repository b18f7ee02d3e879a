/*
 * Shows a titleless, non-cancellable dialog from tc_dialog_confirm_payment and maps its two
 * buttons to the caller's two lambdas.
 */
package com.taptap.payment.checkout.page.pay.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import com.taptap.payment.checkout.R

/**
 * Asks whether the payment was completed. Only its two buttons close it, so one of the callbacks
 * always runs.
 */
class ConfirmPaymentDialog(
    context: Context,
    private val onSure: () -> Unit,
    private val onCancel: () -> Unit,
) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The no-title feature must be requested before the content view is set, which happens
        // just below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tc_dialog_confirm_payment)
        setCancelable(false)
        findViewById<View>(R.id.confirm).setOnClickListener {
            // dismiss runs before each callback, so the callback sees the dialog already closing.
            dismiss()
            onSure()
        }
        findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
            onCancel()
        }
    }
}
