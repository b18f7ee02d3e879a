package com.taptap.payment.protocol;

import android.content.Context;
import android.view.View;

import kotlin.Unit;

import functions.Function1;

/**
 * Interface for a new credit card input widget.
 */
public interface INewCreditCardWidget {

  /**
   * Returns the main View used by this widget.
   */
  View getView(Context context);

  /**
   * Returns the input params submitted by the user.
   */
    Object getCreditCardParams();

  /**
   * Sets up a callback when card valid status changes.
   */
  void setCardValidCallback(Function1<? super Boolean, Unit> validCallback);

  /**
   * Check if all fields are valid.
   */
  boolean validateAllFields();
}
