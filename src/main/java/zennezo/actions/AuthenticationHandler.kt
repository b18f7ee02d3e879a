/*
 * Holds registered sign-ins in two maps: HandlerRegistry by game-object name and HandlerMap by run
 * id. finish drops the run from HandlerMap and messages the game object with
 * ZenneZoAuthenticationFinished and the redirect URI, or with ZenneZoAuthenticationCanceled and
 * the run id.
 */
package zennezo.actions

import android.content.Context
import android.net.Uri
import com.unity3d.player.UnityPlayer

// A sign-in the engine registered under [name]: ZenneZoAuthenticationActivity opens [url], and the address the
// sign-in comes back with (its redirect) goes to the engine's game object [name].
class AuthenticationHandler(val context: Context, val name: String, val url: String) {
    /**
     * Must be assigned before finish, or reading it throws UninitializedPropertyAccessException.
     */
    lateinit var handlerId: String

    // Reports the redirect, or a cancelled sign-in when it is null, and ends this run.
    fun finish(redirect: Uri?) {
        HandlerMap.handlers.remove(handlerId)
        if (redirect != null) UnityPlayer.UnitySendMessage(name, "ZenneZoAuthenticationFinished", redirect.toString())
        else UnityPlayer.UnitySendMessage(name, "ZenneZoAuthenticationCanceled", handlerId)
    }
}

// The sign-ins the engine registered, by name.
class HandlerRegistry {
    val handlers = HashMap<String, AuthenticationHandler>()

    companion object {
        val instance = HandlerRegistry()
    }
}

// The sign-ins under way, by the id their activity was started with.
object HandlerMap {
    val handlers = HashMap<String, AuthenticationHandler>()
}
