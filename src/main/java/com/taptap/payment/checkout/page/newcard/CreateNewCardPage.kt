/*
 * Shows a checkout page where the user enters a new credit card before paying. A card-entry widget
 * from the Stripe capability service is built into this page's layout, and the product details
 * passed in the arguments are shown above it. The widget's validity callback enables or dims the
 * pay button. On a valid tap, the widget's card params are stored on the payment method and both
 * are passed to the purchase result page. Page views, the buy click and the page's time are
 * reported through CheckOutBusinessTrack.
 */
package com.taptap.payment.checkout.page.newcard

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.navigation.fragment.findNavController
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.api.bean.TapTapCheckOutParams
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.base.BaseFragment
import com.taptap.payment.checkout.page.checkout.adapter.PaymentProductDetailView
import com.taptap.payment.checkout.track.CheckOutBusinessTrack
import com.taptap.payment.checkout.utils.DensityUtils
import com.taptap.payment.protocol.INewCreditCardWidget
import com.taptap.payment.protocol.IStripeCapacity
import com.taptap.payment.protocol.bean.PaymentMethodBean
import com.taptap.sdk.kit.internal.utils.dip
import com.taptap.sdk.servicemanager.ServiceManager

class CreateNewCardPage : BaseFragment(R.layout.tc_page_create_new_card) {

    /**
     * Looked up once on first use. It may be null, in which case no card widget is added and
     * tapping pay does nothing.
     */
    private val stripeCapacity by lazy {
        ServiceManager.getService(IStripeCapacity::class.java)
    }

    /**
     * 商品详情
     */
    private val productDetails by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<ProductEntity>("product_detail")
    }

    /**
     * Height in pixels for portrait mode. The 200dp fallback is used only when the arguments
     * bundle itself is null.
     */
    private val layoutHeight by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getInt("layout_height")
            ?: DensityUtils.dpToPx(200f).toInt()
    }

    private val paymentMethod by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<PaymentMethodBean>("payment_method")
    }

    private val checkOutParams by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable<TapTapCheckOutParams>("checkout_params")
    }

    private var closeView: ImageView? = null
    private var createNewCardView: INewCreditCardWidget? = null
    private var productDetailView: PaymentProductDetailView? = null
    private var payView: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)

        // In portrait the page takes the height it was given, for example a sheet below other
        // content. In landscape it fills its parent's height.
        if (requireActivity().resources.configuration.orientation
            == Configuration.ORIENTATION_PORTRAIT
        ) {
            view.layoutParams?.apply {
                height = layoutHeight
            }
        } else {
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
        return view
    }

    /**
     * The page-time event is sent before the base class tears down the view.
     */
    override fun onDestroyView() {
        CheckOutBusinessTrack.CreateNewPage.pageTime()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        closeView = view.findViewById(R.id.close)
        productDetailView = view.findViewById(R.id.product_detail)
        payView = view.findViewById(R.id.pay)

        // Create NewCard View
        stripeCapacity?.getNewCreditCardWidget()?.also {
            createNewCardView = it
            // The widget's view has no XML id, so one is assigned here to make it a known child of
            // the ConstraintLayout.
            it.getView(requireContext()).also { cardView ->
                cardView.id = R.id.tc_create_new_card_view
                cardView.background = ResourcesCompat.getDrawable(
                    cardView.resources,
                    R.drawable.tc_payment_stripe_create_card_bg,
                    null
                )
                val lp = ConstraintLayout.LayoutParams(
                    ConstraintLayout.LayoutParams.MATCH_PARENT,
                    ConstraintLayout.LayoutParams.WRAP_CONTENT
                )
                // 16dp side margins, plus 12dp horizontal and 24dp bottom padding, inset the card
                // form inside the layout's card area.
                lp.marginStart = 16.dip
                lp.marginEnd = 16.dip
                cardView.setPadding(12.dip, 0, 12.dip, 24.dip)
                // Only a top constraint is set, so the widget sits directly below the
                // add_card_info_bg view.
                lp.topToBottom = R.id.add_card_info_bg
                view.findViewById<ConstraintLayout>(R.id.content).addView(cardView, lp)
            }
        }

        CheckOutBusinessTrack.CreateNewPage.pageView()
        CheckOutBusinessTrack.CreateNewPage.viewDialog()

        // apply returns the product, so the run branch hides the detail view only when no product
        // was passed. The details label makes update receive the product rather than the view.
        productDetails?.apply details@{
            productDetailView?.apply {
                visibility = View.VISIBLE
                update(this@details)
            }
        } ?: run {
            productDetailView?.visibility = View.GONE
        }

        closeView?.setOnClickListener {
            findNavController().popBackStack()
        }

        payView?.setOnClickListener {
            createNewCardView?.apply {
                // Invalid input is tracked as a failed buy and stops here, so no navigation
                // happens.
                if (validateAllFields()) {
                    paymentMethod?.apply {
                        stripeNewCardParams = creditCardParams
                        CheckOutBusinessTrack.CreateNewPage.clickBuy(true)
                    }
                } else {
                    CheckOutBusinessTrack.CreateNewPage.clickBuy(false)
                    return@setOnClickListener
                }
            } ?: return@setOnClickListener
            // Only a valid card gets here. Navigation to the result page carries the checkout
            // params and payment method read from this page's own arguments.
            findNavController().navigate(
                R.id.newCardToPurchaseResultPage, bundleOf(
                    "checkout_params" to checkOutParams,
                    "payment_method" to paymentMethod
                )
            )
        }

        // The widget reports validity changes. A valid card makes the pay button fully opaque and
        // enabled, and an invalid one dims it to half alpha and disables it.
        createNewCardView?.setCardValidCallback {
            payView?.apply {
                alpha = if (it) 1F else 0.5F
                isEnabled = it
            }
        }
    }


}
