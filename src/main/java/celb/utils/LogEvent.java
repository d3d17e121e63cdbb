package celb.utils;

import android.util.Log;

/** Logs the ad layer's events, with an optional category. */
public class LogEvent {
    private static final String TAG = "LogEvent";

    public static void log(String event) {
        Log.i(TAG, event);
    }

    public static void log(String category, String event) {
        Log.i(TAG, category + ": " + event);
    }
}
