/*
 * Thin wrappers over android.util.Log: errors and warnings are always sent, info is sent unless
 * loglevel is warn, and debug calls do nothing.
 */
package com.renratia.lifeshop.utils

import android.util.Log

var loglevel: LogLevel = LogLevel.debug

fun logError(tag: String, msg: String, ex: Throwable? = null) {
    if (ex == null) {
        Log.e(tag, msg)
    } else {
        Log.e(tag, msg, ex)
    }
}

fun logInfo(tag: String, msg: String) {
    if (loglevel != LogLevel.warn) Log.i(tag, msg)
}

fun logDebug(tag: String, msg: String) {
    // Debug output is disabled in this build
}

fun logWarning(tag: String, msg: String) {
    Log.w(tag, msg)
}
