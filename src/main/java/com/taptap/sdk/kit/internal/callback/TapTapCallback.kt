/*
 * Callback for one asynchronous result, success or failure, with onCancel doing nothing by
 * default.
 */
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {

    fun onSuccess(result: T)

    fun onFail(exception: TapTapException)

    fun onCancel() {}
}
