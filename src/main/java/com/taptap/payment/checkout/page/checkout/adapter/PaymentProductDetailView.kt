/*
 * Builds the product summary row of the checkout list in code. The constructor inflates
 * tc_payment_product_detail_item into this FrameLayout, strikes through the original-price text
 * and rounds the icon. PaymentMethodAdapter calls update for a full bind and calls updatePrice
 * alone when only the price changes. Child views are looked up lazily, so the lookups resolve only
 * after inflation.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.content.Context
import android.graphics.Paint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import coil.load
import com.taptap.payment.checkout.R
import com.taptap.payment.checkout.net.entity.ProductEntity
import com.taptap.payment.checkout.page.widget.setCornerRadius
import com.taptap.payment.checkout.utils.DensityUtils

class PaymentProductDetailView : FrameLayout {

    /**
     * These lazy lookups are first used in the constructor after inflate. Used before inflation,
     * findViewById would return null into a non-null property and fail.
     */
    private val originPriceView: AppCompatTextView by lazy {
        findViewById(R.id.origin_price)
    }

    private val appNameView: AppCompatTextView by lazy {
        findViewById(R.id.app_name)
    }

    private val iconView: ImageView by lazy {
        findViewById(R.id.icon)
    }

    private val productNameView: AppCompatTextView by lazy {
        findViewById(R.id.product_name)
    }

    private val realPriceView: AppCompatTextView by lazy {
        findViewById(R.id.real_price)
    }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.tc_payment_product_detail_item, this, true)

        // Assigning flags replaces every paint flag with strike-through alone, so anti-aliasing is
        // set afterwards to put it back.
        originPriceView.paint.run {
            flags = Paint.STRIKE_THRU_TEXT_FLAG
            isAntiAlias = true
        }

        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // The icon gets corners of 12 dp, converted to pixels.
        iconView.setCornerRadius(DensityUtils.dpToPx(12f))
    }

    fun update(productEntity: ProductEntity) {
        appNameView.text = productEntity.summary

        // A null or empty appIcon hides the icon instead of loading one.
        if (TextUtils.isEmpty(productEntity.appIcon)) {
            iconView.visibility = GONE
        } else {
            iconView.visibility = VISIBLE
            iconView.let {
                val icon = productEntity.appIcon ?: ""
                it.load(icon) {
                    crossfade(true)
                }
            }
        }

        productNameView.text = productEntity.name

        updatePrice(productEntity.formatPrice, productEntity.originPrice)
    }

    fun updatePrice(formatPrice: String?, originPrice: String?) {
        realPriceView.text = formatPrice
        // originPrice is null when notifyPrice saw a zero discount, which hides the struck-through
        // price here.
        if (TextUtils.isEmpty(originPrice)) {
            originPriceView.visibility = GONE
        } else {
            originPriceView.visibility = VISIBLE
            originPriceView.text = originPrice
        }
    }

}
