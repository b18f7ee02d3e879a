package com.taptap.sdk.moment.legacy.widget

import android.content.Context
import android.webkit.WebView

/**
 * The moment page's web view, which answers the page's bridge calls.
 */
class JavaScriptBridgeWebView(context: Context) : WebView(context) {

  /** Receives the answer (JSON text) to one bridge call. */
  interface WebViewJavascriptBridgeResponseCallback {
    fun onResult(result: String)
  }
}
