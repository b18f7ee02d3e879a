/*
 * Connects the Custom Tabs service to a shared CustomTabsState. On connect it stores the client
 * and, if a launch was requested before the service was ready, opens the stored url in a Custom
 * Tab, applying any stored toolbar color. On disconnect it clears the stored client.
 */
package zennezo.actions

import android.content.ComponentName
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection

class CustomTabsConnection(private val state: CustomTabsState) : CustomTabsServiceConnection() {

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
        with(state) {
            this.client = client
            if(launchPending) {
                client?.let {
                    // A session is created only on the first launch and reused afterwards, and its
                    // callbacks report to the same state object.
                    if(session==null)
                        session = it.newSession(CustomTabsEventCallback(state))

                    // The toolbar color is converted with toInt before it reaches the builder, and
                    // the tab is launched from the state's context.
                    CustomTabsIntent.Builder(session)
                        .apply { toolbarColor?.let { color -> setToolbarColor(color.toInt()) } }
                        .build()
                        .launchUrl(context, Uri.parse(url))
                } ?: run {
                    launchPending = true
                }
            }
        }
    }

    override fun onServiceDisconnected(name: ComponentName) {
        state.client = null
    }
}
