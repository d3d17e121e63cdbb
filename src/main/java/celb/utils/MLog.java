/*
 * Writes an info-level message to Android's log under the caller's tag.
 */
package celb.utils;

import android.util.Log;

public class MLog {
    public static void info(String tag, String message) {
        Log.i(tag, message);
    }
}
