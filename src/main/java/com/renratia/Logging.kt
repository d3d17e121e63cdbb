package com.renratia

import android.util.Log

/**
 * The app's log. Debug output (log) is written only while debugging is enabled; errors and
 * warnings always are.
 */
object Logging {
    @JvmStatic
    var debuggingEnabled = true

    @JvmStatic
    fun isDebuggingEnabled(): Boolean = debuggingEnabled

    @JvmStatic
    fun log(tag: String?, message: String?) {
        if (debuggingEnabled) Log.d(tag, message ?: "null")
    }

    @JvmStatic
    fun logWarning(tag: String?, message: String?) {
        Log.w(tag, message ?: "null")
    }

    @JvmStatic
    fun logError(tag: String?, message: String?) {
        Log.e(tag, message ?: "null")
    }

    @JvmStatic
    fun logError(tag: String?, message: String?, throwable: Throwable?) {
        Log.e(tag, message ?: "null", throwable)
    }

    @JvmStatic
    fun logErrorWithException(tag: String?, message: String?, throwable: Throwable?) = logError(tag, message, throwable)
}
