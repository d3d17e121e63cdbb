/*
 * Routes messages to Logcat: debug level normally, error level with the throwable.
 */
package com.renratia.life.world

import android.util.Log

fun log(tag: String, message: String, throwable: Throwable? = null) {
    if (throwable == null) {
        Log.d(tag, message)
    } else {
        Log.e(tag, message, throwable)
    }
}
