package com.renratia.life.world

import android.util.Log

/**
 * Messages without a throwable go to debug; those with one go to error.
 */
fun log(TAG: String, message: String, throwable: Throwable? = null) {
    if (throwable == null) {
        Log.d(TAG, message)
    } else {
        Log.e(TAG, message, throwable)
    }
}
