/*
 * Adds nothing to WebView's behaviour beyond holding the callback type, so it works as a plain web
 * view built from a context.
 */
package com.taptap.sdk.moment.legacy.widget

import android.content.Context
import android.webkit.WebView

/**
 * The moment page's web view; here the home of [WebViewJavascriptBridgeResponseCallback], through
 * which AccessTokenUtils answers a bridge call.
 */
class JavaScriptBridgeWebView(context: Context) : WebView(context) {

  /** Receives the answer (JSON text) to one bridge call. */
  interface WebViewJavascriptBridgeResponseCallback {
    fun onResult(result: String)
  }
}
