/*
 * Shows a non-cancellable prompt with retry and cancel buttons. Retry closes the dialog and then
 * calls the supplied callback. Setup matches the force-update dialog: window attributes, layout
 * inflation and click wiring in init, and sizing of the root container for the current orientation
 * on each onStart.
 */
package com.taptap.sdk.update.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.update.R
import com.taptap.sdk.update.extension.toPx
import com.taptap.sdk.update.utils.getScreenHeight
import com.taptap.sdk.update.utils.getScreenWidth

/**
 * Tap强制更新失败弹窗
 */
class TapForceUpdateErrorDialog(
    private val context: Context,
    private val onRetryClick: () -> Unit
) : Dialog(context) {

    companion object {
        private const val DEFAULT_WIDTH = 320F
        private const val DEFAULT_HEIGHT = 128F
    }

    /**
     * Resolved lazily on first read in initView, after setContentView in init.
     */
    private val retryText by lazy { findViewById<TextView>(R.id.update_error_dialog_retry) }

    private val cancelText by lazy { findViewById<TextView>(R.id.update_error_dialog_cancel) }

    private val rootContainer by lazy { findViewById<ViewGroup>(R.id.update_error_dialog_root_container) }

    init {
        window?.run {
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                gravity = Gravity.CENTER
            }
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Must precede the setContentView below, because Android rejects feature requests once
            // content is added.
            requestFeature(Window.FEATURE_NO_TITLE)
        }

        setContentView(R.layout.tapupdate_dialog_error)
        // Back key and outside touches cannot close the dialog.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        initView()
    }

    private fun initView() {

        retryText.setDebounceClickListener {
            // Dismissal is requested before onRetryClick runs, while cancel only dismisses and
            // calls nothing.
            dismiss()
            onRetryClick.invoke()
        }

        cancelText.setDebounceClickListener {
            dismiss()
        }
    }

    private fun setupWindowAttribute(context: Context, isLandscape: Boolean) {
        val layoutParam = rootContainer.layoutParams ?: return

        val margin = toPx(15F)
        val screenWidth = getScreenWidth(context) - margin
        val screenHeight = getScreenHeight(context) - margin
        var dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT
        // Landscape caps width by the available screen height, not width. It pins height to that
        // available height only when toPx(DEFAULT_HEIGHT) exceeds it, otherwise height wraps
        // content: with an available height of 300 and toPx(128F) at 384, height becomes 300.
        val dialogWidth = if (isLandscape) {
            val dialogMaxContentWidth = toPx(DEFAULT_WIDTH)
            val dialogMaxContentHeight = screenHeight
            val minContentHeight = toPx(DEFAULT_HEIGHT)

            val normalizeWidthPixel = minOf(dialogMaxContentWidth, dialogMaxContentHeight)
            val normalizeHeightPixel = if (minContentHeight <= dialogMaxContentHeight) {
                WindowManager.LayoutParams.WRAP_CONTENT
            } else {
                dialogMaxContentHeight
            }

            dialogHeight = normalizeHeightPixel
            normalizeWidthPixel
        } else {
            // Portrait caps width at the screen width less the toPx(15F) margin and keeps
            // WRAP_CONTENT height.
            minOf(toPx(DEFAULT_WIDTH), screenWidth)
        }

        layoutParam.width = dialogWidth
        layoutParam.height = dialogHeight
        rootContainer.layoutParams = layoutParam
    }

    override fun onStart() {
        super.onStart()
        // Re-read on every start, so the size matches the orientation at that moment.
        context.resources?.configuration?.let {
            val isLandscape = Configuration.ORIENTATION_LANDSCAPE == it.orientation
            setupWindowAttribute(context, isLandscape)
        }
    }
}
