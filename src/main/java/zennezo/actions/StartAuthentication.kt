/*
 * Looks up the handler registered under a name and, if there is one, gives it a fresh random id.
 * It then stores the handler in HandlerMap under that id and starts the authentication activity
 * with the id as an extra. An unknown name does nothing.
 */
package zennezo.actions

import android.content.Intent

class StartAuthentication(private val name: String) : () -> Unit {
    override operator fun invoke() {
        HandlerRegistry.instance.handlers[name]?.let {
            // A random UUID per call keeps repeated authentications apart in HandlerMap.
            val handlerId = java.util.UUID.randomUUID().toString()
            HandlerMap.handlers[handlerId] = it
            it.handlerId = handlerId
            val context = it.context
            // The activity receives only the handler id, so the handler is put in HandlerMap and
            // given its id before the launch.
            context.startActivity(Intent(context,
                com.onevcat.zennezo.ZenneZoAuthenticationActivity::class.java)
                .apply {
                    putExtra(
                        "com.zennezo.ZenneZoProxyActivity.handlerId",
                        handlerId
                    )
                })
        }
    }
}
