/*
 * Handles the result of the real-name configuration fetch for an activity. Both outcomes first
 * hide the loading indicator. Success moves on to the identification check, and failure reports
 * code 1200 with a description.
 */
package com.taptap.sdk.compliance.internal

import android.app.Activity
import com.taptap.sdk.compliance.bean.RealNameConfig
import com.taptap.sdk.compliance.widget.ComplianceUIHelper
import com.taptap.sdk.kit.internal.logError
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

internal class StartupWithTapTapCallback(private val activity: Activity) : TapTapCallback<RealNameConfig?> {
    override fun onSuccess(config: RealNameConfig?) {
        ComplianceUIHelper.dismissLoading()

        // The received config is not passed on here. It is only logged, after the identification
        // check has been started for the same activity.
        TapComplianceInternal.checkUserIdentification(activity)
        logInfo("fetchRealNameConfig success: result=$config")
    }

    override fun onFail(exception: TapTapException) {
        ComplianceUIHelper.dismissLoading()

        logError("fetchRealNameConfig fail: cause ${exception.message}", exception)
        TapComplianceInternal.notifyMessageInternal(1200, mapOf("description" to "应用配置参数无效"))
    }
}
