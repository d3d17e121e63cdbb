/*
 * Reads the app's "screenorientation" string resource, trims and uppercases it, and maps it onto
 * the ScreenOrientation enum. Callers can check the setting with isValidOrientation first, because
 * getPreferredScreenOrientation and setScreenOrientation let a bad value throw.
 * setScreenOrientation applies the result to the activity's requestedOrientation. The object keeps
 * no state between calls.
 */
package com.renratia.utils

import android.app.Activity
import android.content.pm.ActivityInfo

/**
 * Every method rereads the "screenorientation" string resource. valueOf throws
 * IllegalArgumentException for anything but the four constant names; isValidOrientation answers
 * false for those.
 */
object ScreenOrientationManager {

    private val TAG = ScreenOrientationManager::class.java.simpleName


    fun getPreferredScreenOrientation(activity: Activity): ScreenOrientation {
        // Trimming and uppercasing lets a resource value such as " sensor_portrait " match
        // SENSOR_PORTRAIT.
        val screenOrientation =
            ResourceUtil.getResourceString(activity, "screenorientation").trim().uppercase()
        return ScreenOrientation.valueOf(screenOrientation)
    }

    fun isValidOrientation(activity: Activity): Boolean {
        val screenOrientation =
            ResourceUtil.getResourceString(activity, "screenorientation").trim().uppercase()
        // runCatching turns the valueOf exception into null, which reaches the else branch instead
        // of propagating.
        when (runCatching { ScreenOrientation.valueOf(screenOrientation) }.getOrNull()) {
            ScreenOrientation.SENSOR_PORTRAIT,
            ScreenOrientation.SENSOR_LANDSCAPE,
            ScreenOrientation.SENSOR,
            ScreenOrientation.PORTRAIT -> return true
            else -> {
                return false
            }
        }
    }

    fun setScreenOrientation(activity: Activity) {
        val screenOrientation =
            ResourceUtil.getResourceString(activity, "screenorientation").trim().uppercase()
        // Every enum constant has a branch, so any value that parses sets requestedOrientation;
        // for example, "sensor" becomes SCREEN_ORIENTATION_SENSOR.
        when (ScreenOrientation.valueOf(screenOrientation)) {
            ScreenOrientation.SENSOR_PORTRAIT -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            ScreenOrientation.SENSOR_LANDSCAPE -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ScreenOrientation.SENSOR -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_SENSOR
            ScreenOrientation.PORTRAIT -> activity.requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    // Orientations implicitly follow Android enum values
    enum class ScreenOrientation(val value: Int) {
        SENSOR(4),
        SENSOR_LANDSCAPE(6),
        SENSOR_PORTRAIT(7),
        PORTRAIT(1)
    }


}
