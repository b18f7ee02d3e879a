/*
 * Holds mutable, all-nullable inputs for processing a payment; method parameters and extra data
 * are untyped, while provider parameters stay as raw JSON.
 */
package com.taptap.payment.protocol.bean

import kotlinx.serialization.json.JsonElement

data class ProcessPaymentParamsBean(
  /** 支付方式编码 */
  var paymentMethod: String? = null,
  /** 支付方式类型 */
  var paymentMethodType: PaymentMethodBean.Type? = null,
  /** 支付方式参数 */
  var paymentMethodParams: Any? = null,
  /** 提供商参数 */
  var providerParams: JsonElement? = null,
  /** 业务方扩展参数 */
  var extra: Any? = null,
)
