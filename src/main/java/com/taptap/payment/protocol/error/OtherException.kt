package com.taptap.payment.protocol.error

/**
 * 内部异常无法有效转化成支付返回，需要显示对应的异常文案的
 */
internal class OtherException(
    code: ErrorCode,
    message: String
) : Exception(message)
