package com.taptap.payment.protocol

import android.app.Activity
import com.taptap.payment.protocol.bean.PaymentMethodAvailability
import com.taptap.payment.protocol.bean.ProcessPaymentParamsBean
import com.taptap.payment.protocol.bean.ProviderParamsListBean
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.bean.TradeCreationParams
import com.taptap.sdk.servicemanager.ServiceManager

/**
 * Only provider, register, getTradeCreationParams and processPayment must be implemented.
 * setParams and preparePayment default to doing nothing.
 */
interface IPayment : ServiceManager.Service {

  val provider: String
  fun register(activity: Activity)

  /**
   * Set additional provider-specific parameters
   *
   * @param params Provider-specific parameters
   */
  fun setParams(params: ProviderParamsListBean.ProviderParamsBean.Params) {}

  /** Prepare payment process */
  fun preparePayment() {}

  /**
   * Get trade creation parameters for this payment method
   *
   * @return TradeCreationParams containing the parameters for trade creation
   */
  suspend fun getTradeCreationParams(): TradeCreationParams

  /**
   * Process payment for the given transaction
   * @param params Payment processing parameters
   * @return Result of the payment operation
   */
  suspend fun processPayment(
      transaction: TapTapTransaction,
      params: ProcessPaymentParamsBean
  ): Result<TapTapTransaction>

  /**
   * Check if this payment method is available
   *
   * @param method The payment method identifier
   * @return PaymentMethodAvailability indicating the availability status
   */
  fun checkPaymentMethodAvailability(method: String): PaymentMethodAvailability {
    // The default reports any method as available. Providers with restrictions override this.
    return PaymentMethodAvailability.Available
  }
}
