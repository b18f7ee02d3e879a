/*
 * Holds process-wide payment core state: a weak reference to the application context, the client
 * id and a one-time init flag. init is called from the startup task. It sets this state and then
 * starts the coroutine scope, tracking and TapTapPayment in that order, and a second call only
 * logs. The other members build provider URIs, the device id, the package name and the api level
 * from the stored context, and fall back to "unknown" or 0 when it is gone.
 */
package com.taptap.payment.core.initializer

import android.content.Context
import android.net.Uri
import android.os.Process

import com.taptap.payment.core.api.TapTapPayment
import com.taptap.payment.core.net.IPaymentNetExternal
import com.taptap.payment.core.utils.PaymentCoroutineScope
import com.taptap.payment.protocol.track.PaymentTrackManager
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import com.taptap.sdk.kit.internal.openlog.ITapOpenlog

import java.lang.ref.WeakReference

object TapPaymentCoreStarter {

    internal const val TAG = "TapPaymentInternal"
    /**
     * Volatile so that hasInit on any thread sees the value that init wrote.
     */
    @Volatile
    private var inited = false
    var contextRef: WeakReference<Context?> = WeakReference(null)

    val context: Context?
        get() = contextRef.get()

    private var clientId: String = ""

    /**
     * This is computed once on first access, so the URI keeps the package name the context had at
     * that moment.
     */
    private val tapConfigProviderUri by lazy(LazyThreadSafetyMode.NONE) {
        Uri.parse("content://${contextRef.get()?.packageName}.tap_config.provider")
    }

    internal val paymentProviderUri by lazy(LazyThreadSafetyMode.NONE) {
        Uri.parse("content://${contextRef.get()?.packageName}.tap_payment.provider")
    }

    // Api level read from the "data" column of the payment content provider, 0 when unavailable.
    val api by lazy {
        // The query runs only once per process, and use closes the cursor after it is read.
        contextRef.get()?.contentResolver?.query(
            paymentProviderUri.buildUpon().appendPath("api").build(),
            null,
            null,
            null,
            null
        ).use { cursor ->
            if (cursor == null) {
                TapLogger.loge(TAG, "api cursor is null")
                0
            } else if (cursor.moveToFirst()) {
                val dataIndex: Int = cursor.getColumnIndex("data")
                // getColumnIndex returns -1 when the provider has no "data" column, which yields 0
                // here.
                if(dataIndex >= 0) cursor.getInt(dataIndex) else 0
            } else {
                TapLogger.logd(TAG, "pid:${Process.myPid()}:Get api No Records Found")
                0
            }
        }
    }

    fun getDeviceID(): String = contextRef.get()?.let {
        TapIdentifierUtil.getDeviceId(it)
    } ?: "unknown"

    fun getPackageName(): String = context?.packageName ?: "unknown"

    fun hasInit(): Boolean {
        return inited
    }

    internal fun init(
        context: Context,
        clientId: String,
        paymentNetExternal: IPaymentNetExternal,
        openlog: ITapOpenlog?
    ) {
        if (inited) {
            TapLogger.logd(TAG, "TapPaymentInternal has been inited")
            return
        }
        // The flag is set before the dependent inits run, so a nested call made during them
        // returns early.
        inited = true
        contextRef = WeakReference(context)
        this.clientId = clientId
        PaymentCoroutineScope.init()
        PaymentTrackManager.init(openlog)
        TapTapPayment.init(context, paymentNetExternal)
    }
}
