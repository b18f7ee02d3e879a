/*
 * onCreate opens the named handler's page; afterwards either the redirect intent or the next
 * resume calls done, which reports once and closes the activity, because it clears handler before
 * finishing.
 */
package com.onevcat.zennezo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import zennezo.actions.AuthenticationHandler
import zennezo.actions.HandlerMap

// Runs the sign-in of the handler the intent names: opens its page in a Custom Tab, then reports the redirect
// (delivered here by the game's intent filter) or, when the user comes back without one, a cancel.
class ZenneZoAuthenticationActivity : Activity() {
    private var handler: AuthenticationHandler? = null
    /**
     * Skips the first onResume, which follows onCreate; any later resume means the user came back
     * from the tab.
     */
    private var opened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = HandlerMap.handlers[intent.getStringExtra("com.zennezo.ZenneZoProxyActivity.handlerId")]
        // With no handler for the id, the activity finishes without opening a tab.
        handler?.let { CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(it.url)) } ?: finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        done(intent.data)
    }

    override fun onResume() {
        super.onResume()
        if (opened) done(null)
        opened = true
    }

    private fun done(redirect: Uri?) {
        handler?.finish(redirect)
        handler = null
        finish()
    }
}
