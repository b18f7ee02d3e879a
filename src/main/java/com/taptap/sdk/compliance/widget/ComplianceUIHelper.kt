/*
 * Keeps the loading dialog so any step can close it; dismissLoading with none shown does nothing.
 */
package com.taptap.sdk.compliance.widget

import android.app.Dialog

internal object ComplianceUIHelper {
    /** The loading dialog shown while a compliance request runs, if any. */
    var loadingDialog: Dialog? = null

    fun dismissLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }
}
