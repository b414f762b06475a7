/*
 * Sends debug lines to android.util.Log only while the public isDebug flag is set; d(message) logs
 * under the shared TAG.
 */
package com.veldatro.plugins.utilities;

import android.util.Log;

public class RGPluginsLog {

    public static boolean isDebug = true;
    public static final String TAG = "RGPlugins: ";

    public static void d(String message) {
        d(TAG, message);
    }

    public static void d(String tag, String message) {
        if (isDebug) {
            Log.d(tag, message);
        }
    }

    /**
     * Logged even when debug logging is off.
     */
    public static void importantLog(String tag, String message) {
        Log.i(tag, message);
    }
}
