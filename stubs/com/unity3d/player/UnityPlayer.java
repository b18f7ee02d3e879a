// Stand-in for Unity's engine class com.unity3d.player.UnityPlayer: only the members the code uses,
// the game's current activity, which the engine (here a test or the example) sets, and the message
// channel to the engine's game objects, which here only logs each message (tag "UnityPlayer").
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
