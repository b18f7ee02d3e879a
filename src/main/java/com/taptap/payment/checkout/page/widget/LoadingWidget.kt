/*
 * switchState shows at most one of the inflated loading and retry views, or hides the widget; the
 * extension below rounds any view by clipping to an outline.
 */
package com.taptap.payment.checkout.page.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import com.taptap.payment.checkout.R

/**
 * Covers the checkout list while it loads (Loading), offers a retry when loading failed (Failed)
 * and hides itself once the list is shown (Completed).
 */
class LoadingWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    enum class PageState { Loading, Failed, Completed }

    private val loadingView: View
    private val retryView: View

    init {
        // attachToRoot true adds the layout under this widget, so findViewById finds its children.
        LayoutInflater.from(context).inflate(R.layout.tc_loading_widget_layout, this, true)
        loadingView = findViewById(R.id.loading)
        retryView = findViewById(R.id.retry)
    }

    fun switchState(state: PageState) {
        // Failed keeps the widget visible with only retryView; Completed hides the widget whole.
        visibility = if (state == PageState.Completed) View.GONE else View.VISIBLE
        loadingView.visibility = if (state == PageState.Loading) View.VISIBLE else View.GONE
        retryView.visibility = if (state == PageState.Failed) View.VISIBLE else View.GONE
    }

    fun setRetryListener(listener: () -> Unit) {
        retryView.setOnClickListener { listener() }
    }
}

/**
 * Clips the view to a rounded rectangle of the given radius in pixels.
 */
fun View.setCornerRadius(radius: Float) {
    outlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // Reads the view's size each time the outline is built, so the corners follow resizes.
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
    // Without this, the outline shapes only the shadow, not the drawn content.
    clipToOutline = true
}
