/*
 * Shows a titled web page taken from intent extras. The close button finishes the activity, and
 * the back key first walks the WebView's history before falling through to the default handling.
 * Views are looked up lazily, so they resolve only after setContentView in onCreate.
 */
package com.taptap.payment.checkout.page.checkout

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.taptap.payment.checkout.R

class PaymentWebViewActivity : Activity() {
    companion object {
        const val INTENT_PARAMS_TITLE = "intent_params_title"
        const val INTENT_PARAMS_URL = "intent_params_url"
    }

    private val intentTitle by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(INTENT_PARAMS_TITLE)
    }

    private val intentUrl by lazy(LazyThreadSafetyMode.NONE) {
        intent.getStringExtra(INTENT_PARAMS_URL)
    }

    private val closeView: ImageView by lazy {
        findViewById(R.id.close)
    }

    private val titleView: TextView by lazy {
        findViewById(R.id.title)
    }

    private val webView: WebView by lazy {
        findViewById(R.id.web_view)
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before any content is set, so this runs ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(LayoutInflater.from(this).inflate(R.layout.tc_activity_payment_webview, null))
        closeView.setOnClickListener {
            finish()
        }
        titleView.text = intentTitle
        // When the URL extra is missing or empty, nothing is loaded and the page stays blank.
        if (!TextUtils.isEmpty(intentUrl)) {
            webView.loadUrl(intentUrl ?: "")
        }

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        webView.setBackgroundColor(Color.TRANSPARENT) // 设置背景色 透明
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.javaScriptEnabled = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // This releases the WebView when the activity is torn down.
        webView.destroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the back press, so the activity stays open while the page has
        // history.
        return if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) { //表示按返回键 时的操作
            webView.goBack() //后退
            true
        } else super.onKeyDown(keyCode, event)
    }
}
