/*
 * Stand-in for Unity's player, which can't run here: it only logs each message that a plug-in
 * sends to a game object, under the tag UnitySendMessage, as "gameObject.methodName: message".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "UnitySendMessage";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + ": " + message);
    }
}
