// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer: only the member the code uses,
// the game's current activity, which the engine (here a test or the example) sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
