package com.taptap.payment.protocol

import android.content.Context
import android.view.View

/**
 * Interface for a new credit card input widget.
 */
interface INewCreditCardWidget {

  /**
   * Returns the main View used by this widget.
   */
  fun getView(context: Context): View

  /**
   * Returns the input params submitted by the user.
   */
    val creditCardParams: Any?

  /**
   * Sets up a callback when card valid status changes.
   */
  fun setCardValidCallback(validCallback: (Boolean) -> Unit)

  /**
   * Check if all fields are valid.
   */
  fun validateAllFields(): Boolean
}
