/*
 * Draws thin single-colour dividers between RecyclerView items. getItemOffsets reserves
 * dividerWidthPx below each item in a vertical LinearLayoutManager and to its right otherwise.
 * onDraw fills that gap only in the vertical case.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.taptap.payment.checkout.utils.DensityUtils

class TapLinearItemDecoration(private val color: Int) : RecyclerView.ItemDecoration() {

    /**
     * toInt drops any fraction of the converted 0.5 dp, so the divider is a whole number of
     * pixels.
     */
    private val dividerWidthPx = DensityUtils.dpToPx(0.5f).toInt()

    private val dividerPaint: Paint by lazy {
        Paint().apply {
            color = this@TapLinearItemDecoration.color
        }
    }

    private fun isVerticalOrientation(parent: RecyclerView): Boolean {
        return (parent.layoutManager as? LinearLayoutManager)?.orientation == LinearLayoutManager.VERTICAL
    }

    /**
     * Space is reserved for every item, including the view-all row that drawVertical skips, so
     * that row keeps an unpainted gap below it.
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // Any layout manager that is not a vertical LinearLayoutManager, including none, takes the
        // right-offset branch.
        if (isVerticalOrientation(parent)) {
            outRect.bottom = dividerWidthPx
        } else {
            outRect.right = dividerWidthPx
        }
    }

    private fun drawVertical(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            val left = 0
            val right = parent.width
            val childCount = parent.childCount
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)
                // The view-all row gets no painted divider beneath it.
                if (parent.getChildViewHolder(child).itemViewType == PaymentMethodAdapter.TYPE_PAYMENT_VIEW_ALL_CHANNEL) {
                    continue
                }
                // The rectangle spans the full parent width from child.bottom down by
                // dividerWidthPx, which exactly covers the bottom offset reserved above.
                c.drawRect(
                    left.toFloat(),
                    child.bottom.toFloat(),
                    right.toFloat(),
                    child.bottom + dividerWidthPx.toFloat(),
                    dividerPaint
                )
            }
    }

    /**
     * Horizontal lists still get their right offset but have nothing drawn in it.
     */
    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (isVerticalOrientation(parent)) {
            drawVertical(c, parent, state)
        }
    }

}
