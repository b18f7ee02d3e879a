/*
 * Forwards engine-bridge calls to TapTapMoment and logs each one first. Most methods pass their
 * arguments straight through. publish first decodes a JSON string into PublishMetaData.
 * setCallback adapts the engine callback so that moment results go back to the engine as JSON
 * strings.
 */
package com.taptap.sdk.moment.unity

import androidx.annotation.Keep
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.moment.TapTapMoment
import com.taptap.sdk.moment.model.PublishMetaData
import kotlinx.serialization.decodeFromString
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "BridgeMomentServiceImpl"

@Keep
class BridgeMomentServiceImpl : BridgeMomentService {

  override fun close() {
    TapLogger.logd(TAG, "close")
    TapTapMoment.close()
  }

  override fun closeWithConfirmWindow(title: String?, content: String?) {
    TapLogger.logd(TAG, "closeWithConfirmWindow = $title, $content")
    TapTapMoment.closeWithTitle(title, content)
  }

  override fun fetchNotification() {
    TapLogger.logd(TAG, "fetchNotification")
    TapTapMoment.fetchNotification()
  }

  override fun openMoment() {
    TapLogger.logd(TAG, "openMoment")
    TapTapMoment.open()
  }

  @Throws(JSONException::class)
  override fun openScene(sceneId: String?) {
    TapLogger.logd(TAG, "openScene")
    TapTapMoment.openScene(sceneId)
  }

  @Throws(JSONException::class)
  override fun publish(publishMetaData: String?) {
    TapLogger.logd(TAG, " publish = $publishMetaData")
    // An empty or malformed payload yields no metadata and nothing is published.
    val metaData: PublishMetaData? =
      if (publishMetaData.isNullOrEmpty()) {
        null
      } else {
        try {
          // Decoding uses the shared TapJson configuration. Any exception, not only a syntax
          // error, is logged and becomes null.
          TapJson.json.decodeFromString<PublishMetaData>(publishMetaData)
        } catch (e: Exception) {
          TapLogger.loge("TapJson", null, e)
          null
        }
      }
    if (metaData != null) {
      TapTapMoment.publish(metaData)
    }
  }

  override fun setCallback(callback: EngineBridgeCallback?) {
    TapLogger.logd(TAG, "setCallback")
    // A null callback still installs this wrapper, and the safe call below then drops every
    // result.
    TapTapMoment.setCallback(
      object : TapTapMoment.TapTapMomentCallback {
        override fun onCallback(code: Int, msg: String?) {
          val json = JSONObject()
          json.put("code", code)
          // In org.json, putting a null msg removes the key, so code 0 with no message serialises
          // as {"code":0}.
          json.put("msg", msg)
          callback?.onResult(json.toString())
        }
      }
    )
  }
}
