/*
 * Shows a full-screen, non-cancellable prompt with a forced update's version name, release date
 * and scrollable release notes. It offers two exits: quitting the process, or calling the supplied
 * confirm callback. The constructor sets the window up, inflates the layout, wires the buttons and
 * fills the text, and tracks a view event once the dialog is shown. Each onStart sizes the root
 * container for the current orientation.
 */
package com.taptap.sdk.update.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.setDebounceClickListener
import com.taptap.sdk.kit.internal.extensions.toDateString
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.update.R
import com.taptap.sdk.update.bean.ForceUpdateResult
import com.taptap.sdk.update.extension.runOnMainWithDelay
import com.taptap.sdk.update.extension.toPx
import com.taptap.sdk.update.internal.UpdateTracker
import com.taptap.sdk.update.utils.getScreenHeight
import com.taptap.sdk.update.utils.getScreenWidth
import kotlin.system.exitProcess

/**
 * Neither button handler dismisses the dialog, so after onUpdateConfirm runs it stays showing
 * unless the callback closes it.
 */
class TapForceUpdateDialog(
    private val context: Context,
    private val updateInfo: ForceUpdateResult,
    private val onUpdateConfirm: () -> Unit,
) : Dialog(context) {

    companion object {
        private const val DEFAULT_WIDTH = 320F
        private const val DEFAULT_HEIGHT = 128F
    }

    /**
     * Lazy lookups resolve on first read, which happens in initView after setContentView has
     * inflated the layout.
     */
    private val rootContainer by lazy { findViewById<LinearLayout>(R.id.force_update_root) }
    private val exitGame by lazy { findViewById<TextView>(R.id.force_update_exit) }
    private val updateConfirm by lazy { findViewById<TextView>(R.id.force_update_confirm) }
    private val gameVersion by lazy { findViewById<TextView>(R.id.force_update_game_version) }
    private val updateDate by lazy { findViewById<TextView>(R.id.force_update_date) }
    private val updateContent by lazy { findViewById<TextView>(R.id.force_update_content) }
    private val tipsContainer by lazy { findViewById<ViewGroup>(R.id.tips_container) }

    init {
        window?.run {
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                gravity = Gravity.CENTER
            }
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // requestFeature must run before the setContentView that follows, or Android throws
            // when content is added.
            requestFeature(Window.FEATURE_NO_TITLE)
        }

        setContentView(R.layout.tapupdate_dialog_force_update)
        // Together with the next line, neither the back key nor a touch outside can close the
        // dialog.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initView()
        setOnShowListener {
            UpdateTracker.trackView("tap_force_update_confirm_dialog")
        }
    }

    private fun initView() {
        exitGame.setDebounceClickListener {
            UpdateTracker.trackClick(
                "tap_force_update_confirm_dialog",
                "tap_update_quit_but"
            )
            // The click is tracked first, then exitProcess(0) ends the whole app process after a
            // 300 ms delay posted by runOnMainWithDelay.
            runOnMainWithDelay(300L) {
                exitProcess(0)
            }
        }
        updateConfirm.setDebounceClickListener {
            UpdateTracker.trackClick(
                "tap_force_update_confirm_dialog",
                "tap_update_confirm_but"
            )
            onUpdateConfirm.invoke()
        }
        gameVersion.text = updateInfo.forceUpdateInfo.versionName
        updateDate.text = updateInfo.forceUpdateInfo.releaseTime.toDateString()
        // Lets release notes longer than the view's height scroll inside the TextView.
        updateContent.movementMethod = ScrollingMovementMethod()
        updateContent.text = updateInfo.forceUpdateInfo.whatsNew

        // The tips container is shown only when isTapInstalled returns false.
        if(isTapInstalled()) {
            tipsContainer.gone()
        } else {
            tipsContainer.visible()
        }
    }

    /**
     * Resizes the root container, not the window, whose own size stays MATCH_PARENT.
     */
    private fun setupWindowAttribute(context: Context, isLandscape: Boolean) {
        val layoutParam = rootContainer.layoutParams
        if (layoutParam == null) {
            return
        }
        val margin = toPx(15F)
        val screenWidth = getScreenWidth(context) - margin
        val screenHeight = getScreenHeight(context) - margin
        var dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT
        // In landscape the width is the smaller of toPx(320F) and the screen height less margin:
        // with toPx(320F) at 960, toPx(15F) at 45 and a screen height of 1000, the width is 955.
        // Height stays WRAP_CONTENT while toPx(128F) fits in that available height, else it is
        // fixed to it.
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
            // Portrait leaves height as WRAP_CONTENT and caps width at the screen width less
            // margin.
            minOf(toPx(DEFAULT_WIDTH), screenWidth)
        }

        layoutParam.width = dialogWidth
        layoutParam.height = dialogHeight
        rootContainer.layoutParams = layoutParam
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the size follows the orientation current at that moment.
        context.resources?.configuration?.let {
            val isLandscape = Configuration.ORIENTATION_LANDSCAPE == it.orientation
            setupWindowAttribute(context, isLandscape)
        }
    }
}
