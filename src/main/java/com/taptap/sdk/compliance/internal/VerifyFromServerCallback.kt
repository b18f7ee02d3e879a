/*
 * Sends a server identity-verification response back into TapComplianceInternal, along with the
 * activity it belongs to. A returned state goes to handleVerifyResult and a failure goes to
 * handleVerifyError.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

internal class VerifyFromServerCallback(
    private val activity: Activity,
) : TapTapCallback<IdentityVerifyState> {
    override fun onSuccess(result: IdentityVerifyState) {
        TapComplianceInternal.handleVerifyResult(activity, result)
    }

    override fun onFail(exception: TapTapException) {
        // The exception is not forwarded, so error handling cannot see its cause.
        TapComplianceInternal.handleVerifyError(activity)
    }
}
