/*
 * ZenneZo.openCustomTab sets launchPending true before binding and the tab-shown event clears it;
 * client and session start null.
 */
package zennezo.actions

import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsSession

// One Custom Tab to open: the URL, its optional toolbar colour (ARGB), and the binding's client and session.
class CustomTabsState(val context: Context, val url: String, val toolbarColor: Long?) {
    var client: CustomTabsClient? = null
    var session: CustomTabsSession? = null
    var launchPending = false
}
