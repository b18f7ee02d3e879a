/*
 * Watches the tab's navigation events and clears the shared state's pending flag when the tab
 * appears; every other event is ignored.
 */
package zennezo.actions

import android.os.Bundle
import androidx.browser.customtabs.CustomTabsCallback

class CustomTabsEventCallback(private val state: CustomTabsState) : CustomTabsCallback() {
    override fun onNavigationEvent(navigationEvent: Int, extras: Bundle?) {
        // Once the tab shows, the launch is done and a reconnect does not open it again.
        if (navigationEvent == TAB_SHOWN) state.launchPending = false
    }
}
