/*
 * Sends the TapTap-token identity-verification response into TapComplianceInternal, along with its
 * activity. A returned state goes to handleVerifyResult and a failure goes to handleVerifyError.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

internal class VerifyWithTapTokenCallback(private val activity: Activity) :
    TapTapCallback<IdentityVerifyState> {
    override fun onSuccess(result: IdentityVerifyState) {
        TapComplianceInternal.handleVerifyResult(activity, result)
    }

    override fun onFail(exception: TapTapException) {
        // The exception is discarded, so the handler gets only the activity.
        TapComplianceInternal.handleVerifyError(activity)
    }
}
