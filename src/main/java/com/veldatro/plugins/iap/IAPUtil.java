/*
 * Holds the billing log tag, and writes debug logs only while the public isDebug flag is true.
 */
package com.veldatro.plugins.iap;

import android.util.Log;

public class IAPUtil {

    public static boolean isDebug = true;
    public static final String TAG = "RGBillingClient: ";

    public static void printLog(String message)
    {
        if(isDebug)
        {
            Log.d(TAG,message);
        }
    }
}
