/*
 * Runs the checkout page: on creation it gets the view model, tracks the page load, and either
 * reuses a stored openid or starts login, and only once an openid is known does it load the
 * navigation graph with the intent extras as start arguments. Login cancel, login failure and user
 * dismissal become CheckoutResult values sent into the view model's flow. A collector started in
 * onCreate marks the payment complete, attaches the checkout params' extra and forwards each
 * result to tapCheckoutResultCallback. Taps outside the main panel close the page, hide the
 * keyboard or cancel, depending on that state.
 */
package com.taptap.payment.checkout.page

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.impl.tapCheckoutResultCallback
import com.taptap.payment.checkout.page.base.BaseActivity
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.track.CheckOutTechnologyTrack
import com.taptap.payment.checkout.utils.KeyboardUtil
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.utils.TapPaymentLoginUtils
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject

internal class PaymentActivity : BaseActivity(R.layout.tc_activity_payment) {

    private val rootView: View by lazy(LazyThreadSafetyMode.NONE) {
        findViewById(R.id.root)
    }

    private val mainView: View by lazy(LazyThreadSafetyMode.NONE) {
        findViewById(R.id.main)
    }

    /**
     * Null when the intent has no "checkout_params" parcel, in which case extra falls back to an
     * empty string.
     */
    private val checkOutParams: TapTapCheckOutParams? by lazy(LazyThreadSafetyMode.NONE) {
        this.intent.getParcelableExtra("checkout_params")
    }

    private val extra: String by lazy(LazyThreadSafetyMode.NONE) {
        checkOutParams?.extra ?: ""
    }

    private var navigationController: NavController? = null
    private var paymentViewModel: PaymentActivityViewModel? = null
    /**
     * Set only by the result collector; once true, an outside tap just finishes without sending a
     * Cancel.
     */
    private var paymentComplete = false

    //判断是否安装了Taptap
    private fun isTapClientInstalled(context: Context?): Boolean {
        try {
            // getPackageInfo throws when the package is absent, so that case reaches the catch and
            // returns false; a null context also gives false.
            val info: PackageInfo? = context?.packageManager?.getPackageInfo("com.taptap.global", 0)
            if (info != null) {
                return true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        paymentViewModel = ViewModelProvider(this).get(PaymentActivityViewModel::class.java)
        CheckOutBusinessTrack.paymentPageLoad()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        requestLogin()
        //不允许外部点击关闭支付页
        mainView.setOnClickListener { }
        rootView.setOnClickListener {
            // 如果支付已完成则不允许再进行取消操作
            if (paymentComplete) {
                finish()
            } else if (navigationController?.currentDestination?.id == R.id.payment_result_page) {
                // do nothing
            } else if (KeyboardUtil.isSoftShowing(this)) {
                KeyboardUtil.hideSoftInput(it)
            } else {
                //启动取消
                CheckOutTechnologyTrack.SessionDuration
                    .sessionEndTime(
                        "USER_CANCELED",
                        "User canceled"
                    )
                // tryEmit's return value is ignored, and the page finishes right after emitting.
                paymentViewModel?.sendCheckoutResult(CheckoutResult.Cancel())
                finish()
            }
        }
        // collectLatest would cancel an unfinished block when a newer result arrives, but this
        // block has no suspension points, so each result is handled fully.
        lifecycleScope.launchWhenCreated {
            paymentViewModel?.checkoutResultFlow?.collectLatest { paymentResult ->
                paymentComplete = true
                // The same extra is attached whatever produced the result, whether cancel, login
                // failure or the payment flow.
                paymentResult.extra = extra

                // If the callback is null the result is dropped, yet paymentComplete is still set.
                tapCheckoutResultCallback?.onResult(paymentResult)

            }
        }
    }


    /**
     * @param openId 第一次拿到openid时传进来的
     */
    private fun showContent(openId: String) {
        val host =
            supportFragmentManager.findFragmentById(R.id.navigation_host_fragment) as NavHostFragment
        navigationController = host.navController
        // The start destination receives the activity's own extras, including checkout_params.
        navigationController?.setGraph(
            graphResId = R.navigation.graph,
            startDestinationArgs = intent.extras
        )

        CheckOutBusinessTrack.setOpenId(openId)
        CheckOutTechnologyTrack.setOpenId(openId)
    }

    private fun requestLogin() {
        val callback = object : TapTapCallback<String> {
            override fun onCancel() {
                super.onCancel()
                CheckOutBusinessTrack.paymentLoginCancelResult()
                // 取消
                val result = CheckoutResult.Failed(
                    TapPaymentResponseCode.LOGIN_CANCEL,
                    "User login cancel"
                )
                // The page is not finished here; the collector marks completion, so the next
                // outside tap closes it.
                paymentViewModel?.sendCheckoutResult(result)
            }

            override fun onFail(exception: TapTapException) {
                exception.report()

                CheckOutBusinessTrack.paymentLoginFailedResult()

                // 错误
                val result = CheckoutResult.Failed(
                    TapPaymentResponseCode.LOGIN_ERROR,
                    message = exception.message ?: "User login error"
                )
                paymentViewModel?.sendCheckoutResult(result)

            }

            override fun onSuccess(result: String) {
                // optString returns an empty string when the key is missing, so showContent can
                // get an empty openid.
                val openId = JSONObject(result).optString("openid")

                showContent(openId)
                CheckOutBusinessTrack.paymentLoginSucceedResult(openId)

            }
        }
        //如果存在openID直接使用openID进行登陆，不执行登陆操作
        val openId = TapPaymentLoginUtils.getOpenId()
        // A blank stored openid (empty or whitespace) starts login, and showContent then runs from
        // onSuccess instead.
        if (openId.isBlank()) {
            TapPaymentLoginUtils.login(this, callback)
            CheckOutBusinessTrack.paymentToLogin(isTapClientInstalled(this))
        } else {
            showContent(openId = openId)
        }
    }

}
