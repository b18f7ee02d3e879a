// Stand-in for Stripe Android's card widget (billing SDK, not rebuilt): a plain view with number,
// expiry (MM/YY) and CVC fields; its CardParams come from what was typed.
package com.stripe.android.view

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import com.stripe.android.model.CardParams

fun interface CardValidCallback {
    fun onInputChanged(isValid: Boolean, invalidFields: Set<Fields>)

    enum class Fields { Number, Expiry, Cvc }
}

class CardMultilineWidget(context: Context) : LinearLayout(context) {

    val cardNumberEditText = EditText(context).apply { hint = "Card number" }
    val expiryDateEditText = EditText(context).apply { hint = "MM/YY" }
    val cvcEditText = EditText(context).apply { hint = "CVC" }
    private var cardValidCallback: CardValidCallback? = null

    init {
        orientation = VERTICAL
        for (field in listOf(cardNumberEditText, expiryDateEditText, cvcEditText)) {
            addView(field)
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    val invalid = invalidFields()
                    cardValidCallback?.onInputChanged(invalid.isEmpty(), invalid)
                }
            })
        }
    }

    /** Postal codes are never asked for here. */
    fun setShouldShowPostalCode(shouldShow: Boolean) {}

    fun setCardValidCallback(callback: CardValidCallback?) {
        cardValidCallback = callback
    }

    val cardParams: CardParams?
        get() = expiry()?.takeIf { invalidFields().isEmpty() }?.let { (month, year) ->
            CardParams(cardNumberEditText.text.toString(), month, year, cvcEditText.text.toString())
        }

    /**
     * Marks no field errors, unlike Stripe's widget, which flags the bad fields.
     */
    fun validateAllFields(): Boolean = invalidFields().isEmpty()

    private fun expiry(): Pair<Int, Int>? {
        val parts = expiryDateEditText.text.toString().split("/")
        val month = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: return null
        val year = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: return null
        return if (month in 1..12) month to 2000 + year % 100 else null
    }

    /**
     * Only blank fields and a bad month count as invalid; Stripe also checks the number's
     * checksum, a past expiry and the CVC length.
     */
    private fun invalidFields(): Set<CardValidCallback.Fields> = buildSet {
        if (cardNumberEditText.text.isNullOrBlank()) add(CardValidCallback.Fields.Number)
        if (expiry() == null) add(CardValidCallback.Fields.Expiry)
        if (cvcEditText.text.isNullOrBlank()) add(CardValidCallback.Fields.Cvc)
    }
}
