/*
 * Stand-in for the Unity player's UnityPlayer, which no registry serves: it keeps the activity
 * the game runs in and logs each message sent to the game, so tests and the example read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** Tag of every message logged for the game. */
    public static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + ": " + message);
    }
}
