/*
 * Event types passed between components. The plain classes carry no data. The data classes wrap
 * lifecycle, activity-result, configuration and permission callbacks. CrossPromoEvent maps actions
 * to flags, and its url defaults to empty.
 */
package com.renratia.events

import android.content.Intent
import android.content.res.Configuration

class Events {

    class OnUIChangedEvent

    class RemoveOverlayEvent

    class ResumeUnityEvent

    class PauseUnityEvent


    enum class Lifecycle {
        RESUME,
        PAUSE,
        DESTROY
    }
    data class OnLifecycleEvent(val event: Lifecycle)
    data class OnActivityResultEvent(val requestCode: Int, val resultCode:Int, val data: Intent?)
    data class OnConfigurationChangedEvent(val newConfig: Configuration)
    /**
     * Kotlin data classes compare array properties by reference, so two events with equal array
     * contents are not equal.
     */
    data class OnRequestPermissionsResultEvent(val requestCode: Int, val permissionNames: Array<String>, val grantResults: IntArray)

    enum class CrossPromoAction {
        PROMO, GROWNUPS, SETTINGS, ENABLE
    }

    data class CrossPromoEvent(val actions: Map<CrossPromoAction, Boolean>, val url:String = "")
}
