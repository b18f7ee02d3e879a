/*
 * Outcome passed to TapComplianceInternal.handleVerifyResult: SUCCESS rechecks, FAIL reports.
 */
package com.taptap.sdk.compliance.bean

/**
 * The outcome of a user's identity verification.
 */
enum class IdentityVerifyState {
    SUCCESS,
    FAIL,
}
