/*
 * Shows the checkout list of payment items (products, payment methods and a "view all" entry) that
 * a fragment-scoped view model loads from checkout params carried in the activity intent. The user
 * picks one method, and pay opens either the new-card page or the pay page. Back, close and load
 * failures end the flow by sending a CheckoutResult through the activity-scoped view model. The
 * current and previous selections are tracked in fields. The adapter's list is saved when the view
 * is destroyed, and a recreated view shows that list instead of fetching again. onCreateView sizes
 * the loading widget; onViewCreated then checks the params, binds the views, starts collecting
 * state and requests data only when nothing is restored.
 */
package com.taptap.payment.checkout.page.checkout

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.impl.CheckoutResult
import com.taptap.payment.checkout.initializer.TapCheckoutStarter
import com.taptap.payment.checkout.net.entity.PaymentItem
import com.taptap.payment.checkout.net.entity.PaymentMethodWrapper
import com.taptap.payment.checkout.net.entity.PaymentViewAllChannelEntity
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.PaymentActivityViewModel
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentMethodAdapter
import com.taptap.payment.checkout.page.checkout.adapter.TapLinearItemDecoration
import com.taptap.payment.checkout.page.widget.LoadingWidget
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.R as ProtocolR
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.payment.protocol.bean.TapPaymentResponseCode
import com.taptap.payment.protocol.error.ErrorCode
import com.taptap.payment.protocol.error.PaymentException
import com.taptap.payment.protocol.utils.report
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.extensions.showToast
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.coroutines.flow.collectLatest

/**
 * Payment channel list fragment
 */
internal class CheckOutPage : BaseFragment(R.layout.tc_page_purchase) {

    /**
     * Read once from the hosting activity's intent under "checkout_params". It is null when the
     * fragment has no activity or the extra is absent, and onViewCreated checks for that before
     * binding anything.
     */
    private val checkOutParams by lazy(LazyThreadSafetyMode.NONE) {
        activity?.intent?.getParcelableExtra<TapTapCheckOutParams>("checkout_params")
    }

    /**
     * Scoped to this fragment rather than the activity. The factory hands it the params, and it
     * holds the page state plus the list saved in onDestroyView.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProvider(this, CheckOutPageViewModel.Factory(checkOutParams))[CheckOutPageViewModel::class.java]
    }

    /**
     * Shared with the activity; only results are sent through it here.
     */
    private val activityViewModel : PaymentActivityViewModel by activityViewModels()

    /**
     * Null when no service is registered for the interface. Then the `== true` test in the pay
     * handler fails, and every method goes to the pay page.
     */
    private val stripeCapacity : IStripeCapacity? by lazy {
        ServiceManager.getService(IStripeCapacity::class.java)
    }

    /**
     * These views are bound in initView, which is skipped when params are missing, so every use
     * goes through a null-safe call.
     */
    private var rootView: View? = null
    var paymentDetailsView: RecyclerView? = null
    private var payView: TextView? = null
    private var termsView: TextView? = null
    private var closeView: ImageView? = null

    /**
     * Bound in onCreateView, before initView runs, so it can be sized before first layout.
     */
    private var loadingWidget: LoadingWidget? = null

    private val paymentMethodAdapter: PaymentMethodAdapter by lazy(LazyThreadSafetyMode.NONE) {
        PaymentMethodAdapter(
            itemClickListener = object : PaymentMethodAdapter.OnItemClickListener {
                override fun onPaymentChannelClick(
                    view: View,
                    paymentMethodWrapper: PaymentMethodWrapper,
                    position: Int
                ) {
                    // Negative positions are ignored.
                    if (position < 0) return
                    if (!paymentMethodWrapper.enabled) {
                        return
                    }
                    // A click on the method that is already current changes nothing, so tracking
                    // and row updates are not repeated.
                    if (paymentMethodWrapper == currentSelectedPaymentMethod) {
                        return
                    }
                    /*
                    * Click on the payment channel fill layout interaction
                    * 1. Update currentSelectedPaymentMethod
                    * 2. Switch the last selected payment channel to false
                    * 3. Switch current selection True state
                    * */
                    CheckOutBusinessTrack.CheckoutPage.clickPaymentMethod(paymentMethodWrapper.paymentMethod.method)
                    // Kept before updateCurrentPaymentMethod overwrites the current field, so the
                    // old row can be unchecked below.
                    lastSelectedPaymentMethod = currentSelectedPaymentMethod

                    updateCurrentPaymentMethod(paymentMethodWrapper)
                    // A pick enables pay, also when the list came with no method chosen.
                    payView?.alpha = 1F
                    payView?.isEnabled = true

                    lastSelectedPaymentMethod?.apply {
                        // The row is found with indexOf instead of a stored position, because a
                        // "view all" expansion can change the list. If it is not found (-1), the
                        // old row is left untouched.
                        val lastIndex = paymentMethodAdapter.dataList.indexOf(this)
                        if (lastIndex >= 0) {
                            this.selected = false
                            paymentMethodAdapter.notifyPaymentChannelCheck(
                                lastIndex,
                                this
                            )
                        }
                    }

                    paymentMethodWrapper.selected = true
                    paymentMethodAdapter.notifyPaymentChannelCheck(
                        position,
                        paymentMethodWrapper
                    )
                    // Brings the newly checked row into view.
                    paymentDetailsView?.smoothScrollToPosition(position)
                }

                override fun onViewAllPaymentChannelClick(
                    view: View,
                    paymentViewAllChannelEntity: PaymentViewAllChannelEntity,
                    position: Int
                ) {
                    if (position < 0) return
                    CheckOutBusinessTrack.CheckoutPage.clickPaymentMethod("view_all_payment_methods")
                    val hideChannels =
                        paymentViewAllChannelEntity.hideChannels
                    // The "view all" row is removed, and the hidden channels are appended at the
                    // end of the list, not at its position. For example, [product, A, B, viewAll]
                    // with position 3 becomes [product, A, B, C, D], and scrolling to 3 lands on
                    // C.
                    paymentMethodAdapter.dataList.removeAt(position)
                    paymentMethodAdapter.dataList.addAll(hideChannels)
                    paymentMethodAdapter.notifyDataSetChanged()
                    paymentDetailsView?.scrollToPosition(position)
                }
            })
    }

    /**
     * The method the pay button acts on. It is set only through updateCurrentPaymentMethod, so the
     * shown price stays in step with it.
     */
    internal var currentSelectedPaymentMethod: PaymentMethodWrapper? = null
    internal var lastSelectedPaymentMethod: PaymentMethodWrapper? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CheckOutBusinessTrack.CheckoutPage.viewDialog()
        // Without params, an ILLEGAL_ARGUMENT failure is reported and the method returns, so no
        // views are bound and no request is made.
        if (checkOutParams == null) {
            activityViewModel.sendCheckoutResult(
                CheckoutResult.Failed(
                    TapPaymentResponseCode.ILLEGAL_ARGUMENT,
                    "Illegal argument \$checkOutParams: $checkOutParams"
                )
            )
            return
        }
        initView(view)
        observerData()
        /*Only request when there is no restored data*/
        if(viewModel.savedRestoreData.isEmpty()) {
            // When a list was restored, no request is made; the Success branch in observerData
            // shows the saved list instead of state.data.
            requestData()
        }
    }

    /**
     * In portrait the loading widget takes 70% of the screen height, for example 2000 px gives
     * 1400 px. In landscape it fills its parent.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        loadingWidget = view?.findViewById(R.id.loading_widget)
        val nowOrientation = view?.resources?.configuration?.orientation
        loadingWidget?.layoutParams?.apply {
            if(nowOrientation == Configuration.ORIENTATION_PORTRAIT){
                height = (DensityUtils.getScreenHeight(context = requireContext()) * 0.7F).toInt()
            } else {
                height = ViewGroup.LayoutParams.MATCH_PARENT
            }
        }
        return view
    }

    override fun onDestroyView() {
        CheckOutBusinessTrack.CheckoutPage.pageTime()
        // The adapter's live list, including expanded channels and selected flags, is saved before
        // the view goes, so a recreated view shows the same choices.
        viewModel.saveRestoreData(paymentMethodAdapter.dataList)
        super.onDestroyView()
    }

    private fun initView(parent: View) {
        rootView = parent.findViewById(R.id.root)
        paymentDetailsView = parent.findViewById(R.id.payment_details)
        payView = parent.findViewById(R.id.pay)
        termsView = parent.findViewById(R.id.terms)
        closeView = parent.findViewById(R.id.close)
        // Tied to the view's lifecycle, so the callback is removed with the view. Back then
        // cancels exactly as the close button does.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
            purchaseCancel()
        }
        paymentDetailsView?.let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = paymentMethodAdapter
            it.addItemDecoration(
                TapLinearItemDecoration(
                    ContextCompat.getColor(
                        requireContext(),
                        ProtocolR.color.tc_TapInternational_Color_Divider,
                    ),
                )
            )
        }
        closeView?.setOnClickListener {
            purchaseCancel()
        }
        // Stripe methods go to the new-card page and all others to the pay page. With no method
        // chosen, a failed buy is tracked and a toast asks for a choice.
        payView?.setOnClickListener {
            currentSelectedPaymentMethod?.let { currentSelectedPaymentMethod ->
                val paymentMethodBean = currentSelectedPaymentMethod.paymentMethod
                if (stripeCapacity?.isStripePaymentMethod(paymentMethodBean.method) == true) {
                    navToCreateNewCardPage(paymentMethodBean)
                } else {
                    navToPayPage(paymentMethodBean)
                }
            } ?: run {
                CheckOutBusinessTrack.CheckoutPage.clickBuy("", false)
                showToast(getString(R.string.tc_page_purchase_select_a_payment_method))
            }
        }
        // Retry from the failed state re-runs the same request.
        loadingWidget?.setRetryListener {
            requestData()
        }
        updatePaymentTerms()
    }

    private fun navToCreateNewCardPage(paymentMethodBean: PaymentMethodBean) {
        CheckOutBusinessTrack.CheckoutPage.navToCreateNewPage(true)
        // The first ProductEntity in the list, or null when there is none, is passed on along with
        // the root's height. The height is 0 if the root view was not found.
        val productDetailEntity = paymentMethodAdapter.dataList.filterIsInstance<ProductEntity>().firstOrNull()
        findNavController().navigate(
            R.id.toCreateNewCardPage, bundleOf(
                "product_detail" to productDetailEntity,
                "layout_height" to (rootView?.height ?: 0),
                "payment_method" to paymentMethodBean,
                "checkout_params" to checkOutParams
            )
        )
    }

    private fun navToPayPage(paymentMethodBean: PaymentMethodBean) {
        CheckOutBusinessTrack.CheckoutPage.clickBuy(paymentMethodBean.method, true)
        findNavController().navigate(
            R.id.toPayPage, bundleOf(
                "checkout_params" to checkOutParams,
                "payment_method" to paymentMethodBean,
            )
        )
    }

    private fun observerData(){
        // Bound to the view, so the collector ends with it and a recreated view has only its own.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            // collectLatest cancels the handling of the previous state when a new one arrives.
            viewModel.pageState.collectLatest { state ->
                when(state){
                    is CheckOutPageViewModel.UIState.Failed -> {
                        // Every error is reported. Only a PaymentException whose code is not
                        // NETWORK_ERROR ends checkout with a failure; other errors leave the
                        // failed widget up so the user can retry.
                        state.error.report()
                        loadingWidget?.switchState(LoadingWidget.PageState.Failed)
                        state.error.let {
                            if(it is PaymentException
                                && it.code != ErrorCode.NETWORK_ERROR){
                                purchaseError(it)
                            }
                        }
                    }
                    is CheckOutPageViewModel.UIState.Loading -> {
                        loadingWidget?.switchState(LoadingWidget.PageState.Loading)
                    }
                    is CheckOutPageViewModel.UIState.Success -> {
                        // A non-empty restored list wins over freshly loaded data.
                        showContent(if(viewModel.savedRestoreData.isEmpty()) state.data else viewModel.savedRestoreData)
                    }
                }
            }
        }
    }

    private fun purchaseCancel() {
        // The cancel result is sent before the activity finishes.
        activityViewModel.sendCheckoutResult(CheckoutResult.Cancel())
        requireActivity().finish()
    }

    internal fun purchaseError(e: PaymentException) {
        // A null message is sent as an empty string.
        activityViewModel.sendCheckoutResult(CheckoutResult.Failed(e.code.to(), e.message?: ""))
    }

    private fun requestData() {
        viewModel.checkOut()
    }

    /**
     * The default selection is the first method flagged selected in the list. With one, pay is
     * enabled at full alpha; without one, pay is disabled at half alpha until a method is clicked.
     */
    internal fun showContent(list: List<PaymentItem>) {
        loadingWidget?.switchState(LoadingWidget.PageState.Completed)
        paymentMethodAdapter.setList(list)
        // Set the default selected payment method
        val initSelectedPaymentMethod =
            list.filterIsInstance<PaymentMethodWrapper>().firstOrNull { it.selected }
        if(initSelectedPaymentMethod != null){
            updateCurrentPaymentMethod(initSelectedPaymentMethod)
            payView?.alpha = 1F
            payView?.isEnabled = true
        } else {
            payView?.alpha = 0.5F
            payView?.isEnabled = false
        }
        CheckOutBusinessTrack.CheckoutPage.pageView()
    }

    internal fun updateCurrentPaymentMethod(currentSelectedPaymentMethod: PaymentMethodWrapper) {
        this.currentSelectedPaymentMethod = currentSelectedPaymentMethod
        // The adapter is told the chosen method's price, so the displayed price follows the
        // selection.
        paymentMethodAdapter.notifyPrice(currentSelectedPaymentMethod.paymentMethod.price)
    }

    private fun updatePaymentTerms() {
        // In the CN region the terms line is hidden and no spans are built.
        if (TapCheckoutStarter.region == RegionType.CN) {
            termsView?.visibility = View.GONE
            return
        }
        termsView?.visibility = View.VISIBLE
        // Each span opens PaymentWebViewActivity with a title and a URL passed as extras.
        val termsSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(requireActivity(), PaymentWebViewActivity::class.java)
                intent.putExtra(
                    "intent_params_title",
                    requireContext().getString(R.string.tc_page_payment_terms_title)
                )
                intent.putExtra(
                    "intent_params_url",
                    "https://www.payments.example/doc/terms/"
                )
                startActivity(intent)
            }

            // The linked text is drawn in the body colour and underlined, rather than in the
            // default link style.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(
                    requireContext(),
                    ProtocolR.color.tc_TapInternational_Color_White_Body
                )
                ds.isUnderlineText = true
            }
        }
        val refundPolicySpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(requireActivity(), PaymentWebViewActivity::class.java)
                intent.putExtra(
                    "intent_params_title",
                    requireContext().getString(R.string.tc_page_payment_refund_policy_title)
                )
                intent.putExtra(
                    "intent_params_url",
                    "https://support.payments.example/in-app/v1/products/pay/articles/6455f0924d2eea0e10aaca6a"
                )
                startActivity(intent)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(
                    requireContext(),
                    ProtocolR.color.tc_TapInternational_Color_White_Body
                )
                ds.isUnderlineText = true
            }
        }
        // Without a LinkMovementMethod, the ClickableSpans would not receive taps.
        termsView?.movementMethod = LinkMovementMethod.getInstance()
        termsView?.let {
            val builder = SpannableStringBuilder()
            builder.append(getString(R.string.tc_page_payment_terms_refund_policy_pefix))
            // spanStart marks where the linked title starts. For a prefix of 10 chars and a title of 5,
            // the span covers 10 to 15.
            var spanStart = builder.length
            builder.append(getString(R.string.tc_page_payment_terms_title))
            // SPAN_INCLUSIVE_EXCLUSIVE means text inserted at the span's start joins the span,
            // while text appended after its end does not. So the suffix appended next stays
            // unlinked.
            builder.setSpan(termsSpan, spanStart, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // The spaces on either side keep the suffix apart from both linked titles.
            builder.append(" " + getString(R.string.tc_page_payment_terms_refund_policy_suffix) + " ")
            spanStart = builder.length
            builder.append(getString(R.string.tc_page_payment_refund_policy_title))
            builder.setSpan(
                refundPolicySpan,
                spanStart,
                builder.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // The text is set as an immutable SpannedString copy of the builder.
            termsView?.text = SpannedString(builder)
        }
    }
}
