/*
 * Reports start, cancel, fail and success events for a named function call and session to the
 * payment tracker. Each event method merges func_name and session_id with the caller's params,
 * encodes the map as JSON and passes it as the single "args" value to reportBizLog, which adds the
 * action key.
 */
package com.taptap.payment.iap.tracker

import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.logInfo
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.encodeToString

object TapIAPTracker {
  private fun reportBizLog(action: String, params: Map<String, String> = emptyMap()) {
    logInfo("reportBizLog: action=$action, params=$params")
    PaymentTrackManager.traceBusiness(
        params.toMutableMap().apply {
          // The action key is put after the params are copied, so a caller key named action is
          // overwritten.
          put("action", action)
        },
    )
  }

  internal fun trackCancel(
      funcName: String,
      sessionId: String,
      params: Map<String, String> = emptyMap()
  ) {
    val allParams = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
    // The params are added after the fixed keys, so caller entries named func_name or session_id
    // replace them.
    allParams.putAll(params)
    val arg =
        try {
          TapJson.json.encodeToString<Map<String, String>>(allParams)
        } catch (e: Exception) {
          // If encoding throws, the error is logged and args becomes the text json convert error,
          // so the event is still reported.
          TapLogger.loge("TapJson", throwable = e)
          null
        }
    reportBizLog(action = "cancel", mapOf("args" to "${arg ?: "json convert error"}"))
  }

  internal fun trackFail(
      funcName: String,
      sessionId: String,
      params: Map<String, String> = emptyMap(),
      errorCode: Int? = null,
      message: String? = null
  ) {
    val allParams = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
    allParams.putAll(params)
    // The error fields are written after params, so they win over caller keys with the same names;
    // null leaves a key absent, and errorCode 3 is stored as the string "3".
    if (errorCode != null) {
      allParams["error_code"] = errorCode.toString()
    }
    if (message != null) {
      allParams["error_msg"] = message
    }
    val arg =
        try {
          TapJson.json.encodeToString<Map<String, String>>(allParams)
        } catch (e: Exception) {
          TapLogger.loge("TapJson", throwable = e)
          null
        }
    reportBizLog(action = "fail", mapOf("args" to "${arg ?: "json convert error"}"))
  }

  internal fun trackStart(
      funcName: String,
      sessionId: String,
      params: Map<String, String> = emptyMap()
  ) {
    val allParams = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
    allParams.putAll(params)
    val arg =
        try {
          TapJson.json.encodeToString<Map<String, String>>(allParams)
        } catch (e: Exception) {
          TapLogger.loge("TapJson", throwable = e)
          null
        }
    reportBizLog(action = "start", mapOf("args" to "${arg ?: "json convert error"}"))
  }

  internal fun trackSuccess(
      funcName: String,
      sessionId: String,
      params: Map<String, String> = emptyMap()
  ) {
    val allParams = mutableMapOf("func_name" to funcName, "session_id" to sessionId)
    allParams.putAll(params)
    val arg =
        try {
          TapJson.json.encodeToString<Map<String, String>>(allParams)
        } catch (e: Exception) {
          TapLogger.loge("TapJson", throwable = e)
          null
        }
    // The encoding is the same as for the other events; only the action differs.
    reportBizLog(action = "success", mapOf("args" to "${arg ?: "json convert error"}"))
  }
}
