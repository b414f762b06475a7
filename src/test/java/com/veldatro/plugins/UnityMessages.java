package com.veldatro.plugins;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the plug-ins sent to Unity from the log of its stand-in.
 */
public final class UnityMessages {

    private UnityMessages() {
    }

    /**
     * The messages sent to gameObject.methodName in this test, oldest first.
     */
    public static List<String> to(String gameObject, String methodName) {
        String prefix = gameObject + "." + methodName + ": ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    public static String last(String gameObject, String methodName) {
        List<String> messages = to(gameObject, methodName);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
