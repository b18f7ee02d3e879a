/*
 * Reports whether any installed service answers the Custom Tabs service action. The lookup goes
 * through the current Unity activity's package manager, and one match is enough.
 */
package zennezo.actions

import android.content.Intent
import com.unity3d.player.UnityPlayer

object IsCustomTabsAvailable : () -> Boolean {
    override fun invoke(): Boolean = UnityPlayer.currentActivity.run {
        packageManager
            .queryIntentServices(
                Intent("android.support.customtabs.action.CustomTabsService"), 0)
            .firstOrNull() != null
    }
}
