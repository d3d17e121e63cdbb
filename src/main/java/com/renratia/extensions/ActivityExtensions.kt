/*
 * Activity helpers: a two-button dialog, a check of an orientation against the preferred screen
 * orientation, and the root container that views are added to over the game.
 */
package com.renratia.extensions

import android.app.Activity
import android.app.AlertDialog
import android.content.res.Configuration
import android.view.ViewGroup
import com.renratia.utils.ScreenOrientationManager
import com.renratia.utils.ViewUtil

fun Activity.alertYesOrNo(title: String, message: String, positive: String, onPositive: () -> Unit,
                          negative: String, onNegative: () -> Unit) {
    // The dialog is not cancelable, so back or an outside tap can't dismiss it; it closes only
    // through a button, which runs that button's callback.
    AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(positive) { _, _ -> onPositive() }
        .setNegativeButton(negative) { _, _ -> onNegative() }
        .show()
}

/**
 * Whether the screenorientation setting allows the given Configuration orientation.
 */
fun supportsOrientation(activity: Activity, orientation: Int): Boolean =
    when (ScreenOrientationManager.getPreferredScreenOrientation(activity)) {
        ScreenOrientationManager.ScreenOrientation.SENSOR ->
            orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT
        // SENSOR allows either orientation, and SENSOR_LANDSCAPE allows landscape only; any other
        // preference allows portrait only.
        ScreenOrientationManager.ScreenOrientation.SENSOR_LANDSCAPE -> orientation == Configuration.ORIENTATION_LANDSCAPE
        else -> orientation == Configuration.ORIENTATION_PORTRAIT
    }

/**
 * The container that holds the game's view, where tiles are added over the game.
 */
fun Activity.getRootContainer(): ViewGroup = ViewUtil.getRootContainer(this)

/**
 * Gives Java callers a static rootContainerOf(activity) beside the extension.
 */
@JvmName("rootContainerOf")
fun getRootContainer(activity: Activity): ViewGroup = activity.getRootContainer()
