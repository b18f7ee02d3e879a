/*
 * Runs one checkout payment and shows its outcome: when the view is created it asks the view model
 * to pay, then reacts to the purchase states the view model emits. Each state is routed through
 * updatePurchaseState to a handler that tracks analytics, swaps which of the progress, success or
 * error groups is visible, and, for final states, passes a CheckoutResult to the activity-scoped
 * view model. savePurchaseStatus is also read after layout to redraw the UI for whatever state
 * already holds, and to close the activity only once the purchase has succeeded or failed. A
 * success also starts a two-second countdown whose delayFinish emission closes the screen.
 */
package com.taptap.payment.checkout.page.pay

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.net.entity.PurchaseStatusEnum
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.bean.TapTapTransaction
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.error.toErrorText
import com.taptap.payment.protocol.utils.safeRun
import com.taptap.sdk.core.DBService
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

class PayPage : BaseFragment(R.layout.tc_page_payment_result) {

    /**
     * The service lookup may yield null; card-only tracking is then skipped.
     */
    private val stripeCapacity by lazy {
        ServiceManager.getService(IStripeCapacity::class.java)
    }
    private val dbService by lazy {
        ServiceManager.getService(DBService::class.java)
    }
    /**
     * Null when the fragment was created without this argument; the value is passed to the view
     * model factory.
     */
    private val checkOutParams by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<TapTapCheckOutParams>("checkout_params")
    }

    private val paymentMethod by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<PaymentMethodBean>("payment_method")
    }

    /**
     * Scoped to this fragment and built by the factory from the checkout params, so it outlives
     * view recreation and keeps savePurchaseStatus.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(
            this,
            PayPageViewModel.Factory(checkOutParams)
        ).get(PayPageViewModel::class.java)
    }

    private val activityViewModel by activityViewModels<PaymentActivityViewModel>()

    private var rootView: View? = null
    private var paySucceedView: LottieAnimationView? = null
    private var closeView: ImageView? = null

    private var gotItView: TextView? = null
    private var errorTextView: TextView? = null

    // Processing 和 Succeed 状态的根容器
    private var progressGroup: View? = null
    private var succeedGroup: View? = null
    private var errorGroup: View? = null
    private var progress: LottieAnimationView? = null

    private fun confirmPaymentResult(tapTapTransaction: TapTapTransaction, channel: PaymentMethodBean) {
        viewModel.confirm(requireContext(), tapTapTransaction, channel)
    }

    private fun handleProgressing() {
        CheckOutBusinessTrack.StatusPage.viewState("payment_loading_dialog")
        refreshProgressionUI()
    }

    private fun handleError(throwable: Throwable?, channel: PaymentMethodBean?) {
        CheckOutBusinessTrack.StatusPage.viewState("payment_failed_dialog")
        refreshFailedUI(throwable)

        // Any throwable that is not a PaymentException, and a null throwable, is reported as
        // NETWORK_ERROR.
        val errorCode = (throwable as? PaymentException)?.code ?: ErrorCode.NETWORK_ERROR

        // 仅针对银行卡
        stripeCapacity?.let {
            if (it.isStripePaymentMethod(channel?.method)) {
                CheckOutBusinessTrack.StatusPage.addCardResult(false, errorCode.name)
            }
        }
        // 通用
        CheckOutBusinessTrack.StatusPage.paymentResult(channel?.method ?: "", false, errorCode.name)

        errorTextView?.text = errorCode.toErrorText(
            throwable?.message,
            requireContext()
        )

        // A code whose value matches USER_CANCELED yields Cancel; anything else yields Failed
        // carrying the code and the message, or an empty string when there is none.
        val responseCode = errorCode.to()
        if (responseCode.value == TapPaymentResponseCode.USER_CANCELED.value) {
            sendCheckoutResult(
                CheckoutResult.Cancel()
            )
        } else {
            sendCheckoutResult(
                CheckoutResult.Failed(responseCode, throwable?.message ?: "")
            )
        }
    }

    private fun handleSucceed(tapTransaction: TapTapTransaction, channel: PaymentMethodBean) {
        CheckOutBusinessTrack.StatusPage.viewState("payment_successful_dialog")
        // 仅针对银行卡
        stripeCapacity?.let {
            if (it.isStripePaymentMethod(channel.method)) {
                CheckOutBusinessTrack.StatusPage.addCardResult(true, "")
            }
        }
        // 通用
        CheckOutBusinessTrack.StatusPage.paymentResult(channel.method ?: "", true, "")

        // Shows the success group before the countdown starts, so the animation plays during the
        // two seconds before delayFinish fires.
        refreshSucceedUI()
        // 延迟2秒完成支付
        viewModel.startCountDown(2000L)

        // The result goes to the activity at once and does not wait for the countdown.
        sendCheckoutResult(CheckoutResult.Succeed(tapTransaction))

        // The raw price is divided by 10000, e.g. 12990000 becomes 1299.0; a missing price gives
        // 0.0.
        val amount = (tapTransaction.price?.amount ?: 0L) / 10000.0

        dbService?.trackPaymentPurchase(
            TapTapPurchasedEvent(
                tapTransaction.transactionId,
                tapTransaction.referenceOrderId,
                amount,
                tapTransaction.price?.currency,
                "TapTapPayment",
                null
            )
        )
    }

    private fun initView(view: View) {
        rootView = view.findViewById(R.id.root)
        paySucceedView = view.findViewById(R.id.pay_succeed)
        closeView = view.findViewById(R.id.close)
        gotItView = view.findViewById(R.id.got_it)
        errorTextView = view.findViewById(R.id.error_text)
        progressGroup = view.findViewById(R.id.progress_group)
        succeedGroup = view.findViewById(R.id.succeed_group)
        errorGroup = view.findViewById(R.id.error_group)
        progress = view.findViewById(R.id.progress)

        // Back presses go to paymentFinish, which finishes the activity only in a final state, so
        // back is ignored while paying. Tying the callback to the view lifecycle removes it when
        // the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    paymentFinish()
                }
            }
        )

        // The success animation plays once; the processing animation below loops until it is
        // cancelled.
        paySucceedView?.apply {
            setAnimation("tc_pay_succeed_anim.json")
            speed = 0.7f
            repeatCount = 0
        }

        progress?.apply {
            setAnimation("tc_pay_processing_anim.json")
            speed = 0.7f
            repeatCount = LottieDrawable.INFINITE
        }

        closeView?.setOnClickListener {
            paymentFinish()
        }
        gotItView?.setOnClickListener {
            paymentFinish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Records page time and stops both animations, since their views are being torn down.
        CheckOutBusinessTrack.StatusPage.pageTime()

        paySucceedView?.cancelAnimation()
        progress?.cancelAnimation()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starts the payment before the views are bound. State changes are handled only by the
        // collectors below, once the view is started.
        viewModel.pay(requireActivity(), paymentMethod)

        CheckOutBusinessTrack.StatusPage.pageView()

        initView(view)

        // Collection runs only while the view is at least started. collectLatest cancels a handler
        // still running when a newer state arrives.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.purchaseStateChangeEvent.collectLatest {
                updatePurchaseState(it)
            }
        }
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            viewModel.delayFinish.collectLatest {
                if (it) {
                    // Switches to the main thread so that finishing the activity happens there.
                    withContext(Dispatchers.Main) {
                        paymentFinish()
                    }
                }
            }
        }

        // Runs after the view is laid out and redraws only the UI for the saved state, without
        // repeating tracking or result sending. A confirming state also restarts confirmation.
        rootView?.post {
            when (val currentState = viewModel.savePurchaseStatus) {
                is PurchaseStatusEnum.Init, is PurchaseStatusEnum.PurchaseProcessing -> {
                    refreshProgressionUI()
                }

                is PurchaseStatusEnum.PurchaseSucceed -> {
                    refreshSucceedUI()
                }

                is PurchaseStatusEnum.PurchaseError -> {
                    refreshFailedUI(currentState.throwable)
                }

                is PurchaseStatusEnum.PurchaseConfirming -> {
                    refreshProgressionUI()
                    confirmPaymentResult(currentState.tapTapTransaction, currentState.channel)
                }

                else -> Unit
            }
        }
    }

    private fun paymentFinish() {
        // The activity closes only after success or failure; in any other state this call does
        // nothing.
        val currentState = viewModel.savePurchaseStatus
        if (currentState is PurchaseStatusEnum.PurchaseError ||
            currentState is PurchaseStatusEnum.PurchaseSucceed
        ) {
            // safeRun wraps finish, and activity may be null if the fragment is detached.
            safeRun {
                activity?.finish()
            }
        }
    }

    private fun refreshFailedUI(throwable: Throwable?) {
        // Uses the same NETWORK_ERROR fallback as handleError, so both show the same text.
        val errorCode = (throwable as? PaymentException)?.code ?: ErrorCode.NETWORK_ERROR

        // Stops the looping progress animation before the error group replaces it.
        progress?.cancelAnimation()
        errorTextView?.text = errorCode.toErrorText(
            throwable?.message,
            requireContext()
        )

        progressGroup?.setVisibility(View.GONE)
        succeedGroup?.setVisibility(View.GONE)
        errorGroup?.setVisibility(View.VISIBLE)
    }

    private fun refreshProgressionUI() {
        progressGroup?.setVisibility(View.VISIBLE)
        succeedGroup?.setVisibility(View.GONE)
        errorGroup?.setVisibility(View.GONE)

        // Restarts the looping processing animation each time the progress group is shown.
        progress?.playAnimation()
    }

    private fun refreshSucceedUI() {
        progressGroup?.setVisibility(View.GONE)
        succeedGroup?.setVisibility(View.VISIBLE)
        errorGroup?.setVisibility(View.GONE)

        paySucceedView?.playAnimation()
        // Cancels the loop because the progress group is now hidden.
        progress?.cancelAnimation()
    }

    private fun sendCheckoutResult(result: CheckoutResult) {
        activityViewModel.sendCheckoutResult(result)
    }

    private fun updatePurchaseState(state: PurchaseStatusEnum) {
        // Init is matched by equality and the other states by type. A confirming state only
        // triggers confirmation and leaves the UI unchanged.
        if (state is PurchaseStatusEnum.PurchaseProcessing || state == PurchaseStatusEnum.Init) {
            handleProgressing()
        } else if (state is PurchaseStatusEnum.PurchaseSucceed) {
            handleSucceed(state.tapTapTransaction, state.channel)
        } else if (state is PurchaseStatusEnum.PurchaseError) {
            handleError(state.throwable, state.channel)
        } else if (state is PurchaseStatusEnum.PurchaseConfirming) {
            confirmPaymentResult(state.tapTapTransaction, state.channel)
        }
    }
}
