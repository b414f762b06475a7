package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

/**
 * Every plug-in answers Unity through this class.
 */
public class UnityController {

    public static void sendMessageToUnity(String gameObject, String methodName, String message) {
        UnityPlayer.UnitySendMessage(gameObject, methodName, message);
    }
}
