/* Stand-in for the AnyThink ad SDK (not served): the SDK's error report, logged. */
package com.anythink.core.common.i;

import android.util.Log;

public class c {
    public static void a(String type, String message, String appId) {
        Log.e("anythink", type + ": " + message + " (app " + appId + ")");
    }
}
