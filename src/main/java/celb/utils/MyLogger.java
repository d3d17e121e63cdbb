/*
 * Each logger holds one name and writes every message to Android's log under it, at error, verbose
 * or debug level.
 */
package celb.utils;

import android.util.Log;

/** A logger named after its owner. */
public class MyLogger {
    private final String name;

    private MyLogger(String name) {
        this.name = name;
    }

    /**
     * Makes a new instance on each call; nothing is cached.
     */
    public static MyLogger getLogger(String name) {
        return new MyLogger(name);
    }

    public void e(String message) {
        Log.e(name, message);
    }

    public void v(String message) {
        Log.v(name, message);
    }

    public void d(String message) {
        Log.d(name, message);
    }
}
