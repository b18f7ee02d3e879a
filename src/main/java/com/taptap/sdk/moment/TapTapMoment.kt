/*
 * Drives the moment page and moment requests: openScene builds the page URL, remembers it and
 * starts the web-view activity, and a lifecycle tracker recognises that activity by its URL to
 * report appear and disappear and to let close and closeWithTitle act on it. Requests run in a
 * main-thread coroutine scope and map their Result to a success or failure code. callback, pageUrl
 * and page are the shared state tying these together.
 */
package com.taptap.sdk.moment

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import com.taptap.payment.checkout.page.checkout.PaymentWebViewActivity
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleCallbacks
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.extensions.getBaseUrl
import com.taptap.sdk.moment.model.PublishMetaData
import com.taptap.sdk.moment.wrapper.NoticeUtils
import java.lang.ref.WeakReference
import java.net.URLEncoder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The moment page a game shows over itself (in the SDK's web-view activity), its notices and its
 * posts. Every outcome reaches the callback set last, on the main thread, as one of the codes
 * below and a message.
 */
object TapTapMoment {
  /** msg: the new post's id. */
  const val CALLBACK_CODE_PUBLISH_SUCCESS = 10000
  const val CALLBACK_CODE_PUBLISH_FAIL = 10100
  /** msg: the number of unread notices. */
  const val CALLBACK_CODE_GET_NOTICE_SUCCESS = 20000
  const val CALLBACK_CODE_GET_NOTICE_FAIL = 20100
  /** msg: the page's URL. */
  const val CALLBACK_CODE_MOMENT_APPEAR = 30000
  const val CALLBACK_CODE_MOMENT_DISAPPEAR = 30100
  /** The player kept the page open in the confirm dialog of closeWithTitle. */
  const val CALLBACK_CODE_CLOSE_CANCEL = 50000

  interface TapTapMomentCallback {
    fun onCallback(code: Int, msg: String?)
  }

  /**
   * Launched work runs on the main thread, so the dialog and report need no thread switch.
   */
  private val scope = MainScope()

  /**
   * Null stops all reports; setting a callback does not replay earlier outcomes.
   */
  private var callback: TapTapMomentCallback? = null

  // The URL last opened, and the activity showing it while it lives.
  private var pageUrl: String? = null
  /**
   * Weak, so this object never keeps a destroyed activity alive.
   */
  private var page: WeakReference<Activity>? = null

  private val pageTracker = object : TapActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
      // Only a PaymentWebViewActivity started with exactly the last opened URL counts; an older
      // moment page or any other web page is ignored.
      val url = activity.intent?.getStringExtra(PaymentWebViewActivity.INTENT_PARAMS_URL)
      if (activity is PaymentWebViewActivity && url != null && url == pageUrl) {
        page = WeakReference(activity)
        report(CALLBACK_CODE_MOMENT_APPEAR, url)
      }
    }

    override fun onActivityDestroyed(activity: Activity) {
      // Identity comparison: destroying any other activity leaves page set and reports nothing.
      if (page?.get() === activity) {
        page = null
        report(CALLBACK_CODE_MOMENT_DISAPPEAR, null)
      }
    }
  }

  @JvmStatic
  fun setCallback(callback: TapTapMomentCallback?) {
    this.callback = callback
  }

  @JvmStatic
  fun open() {
    openScene(null)
  }

  /** Opens the page at the scene, or at its home without one. */
  @JvmStatic
  fun openScene(sceneId: String?) {
    // Example: scene "a b" becomes "&scene=a+b"; a null scene adds nothing.
    val scene = sceneId?.let { "&scene=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
    // Example: client id 123 without a scene yields the base URL followed by
    // /moment/v1/page?client_id=123.
    val url = "${getBaseUrl()}/moment/v1/page?client_id=" + URLEncoder.encode(TapMomentInternal.clientId, "UTF-8") + scene
    pageUrl = url
    // Registered before the activity starts, so its creation is not missed.
    TapActivityLifecycleTracker.registerActivityLifecycleCallbacks(pageTracker)
    val context = TapTapKit.context
    // NEW_TASK is needed because TapTapKit.context may not be an activity.
    context.startActivity(
      Intent(context, PaymentWebViewActivity::class.java)
        .putExtra(PaymentWebViewActivity.INTENT_PARAMS_URL, url)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
  }

  @JvmStatic
  fun fetchNotification() {
    scope.launch {
      // The unread count goes out as text in msg; a failure's message may be null.
      NoticeUtils.getNoticeInfo(TapMomentInternal.clientId)
        .onSuccess { report(CALLBACK_CODE_GET_NOTICE_SUCCESS, it.unreadCount.toString()) }
        .onFailure { report(CALLBACK_CODE_GET_NOTICE_FAIL, it.message) }
    }
  }

  @JvmStatic
  fun close() {
    // Does nothing when no page is showing.
    page?.get()?.finish()
  }

  /** Closes the page once the player confirms, in a dialog with this title and content. */
  @JvmStatic
  fun closeWithTitle(title: String?, content: String?) {
    scope.launch {
      // Without a live page no dialog shows and nothing is reported.
      val activity = page?.get() ?: return@launch
      // Only the buttons act: dismissing the dialog by back or an outside touch closes nothing and
      // reports nothing.
      AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(content)
        .setPositiveButton(android.R.string.ok) { _, _ -> activity.finish() }
        .setNegativeButton(android.R.string.cancel) { _, _ -> report(CALLBACK_CODE_CLOSE_CANCEL, null) }
        .show()
    }
  }

  @JvmStatic
  fun publish(metaData: PublishMetaData) {
    scope.launch {
      TapMomentApi.publish(metaData)
        .onSuccess { report(CALLBACK_CODE_PUBLISH_SUCCESS, it) }
        .onFailure { report(CALLBACK_CODE_PUBLISH_FAIL, it.message) }
    }
  }

  /**
   * Runs on the main thread from both the scope and the lifecycle callbacks.
   */
  private fun report(code: Int, msg: String?) {
    callback?.onCallback(code, msg)
  }
}
