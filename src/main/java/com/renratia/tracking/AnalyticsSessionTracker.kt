/*
 * Measures app sessions by counting started activities that implement SessionTrackedActivity. When
 * the count rises from zero, Mixpanel starts timing the App Closed event; when it falls back to
 * zero, that event is tracked, so Mixpanel records the time in between. Activities without the
 * marker interface are ignored, and only starts and stops after init registers the callbacks are
 * counted.
 */
package com.renratia.tracking

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.renratia.Logging
import com.renratia.plugin.Mixpanel

object AnalyticsSessionTracker {
    private val TAG = AnalyticsSessionTracker::class.java.simpleName
    private var EVENT_APP_CLOSED = "App Closed"
    private var runningActivities = 0

    private val lifeCycleListener = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            if(activity is SessionTrackedActivity) {
                registerActivityStart()
            }
        }

        override fun onActivityStopped(activity: Activity?) {
            if(activity is SessionTrackedActivity) {
                registerActivityStop()
            }
        }

        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityDestroyed(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {}
    }

    private fun registerActivityStart() {
        // Post-increment compares the old value: the first start, 0 to 1, starts the timer, and
        // later starts only add to the count.
        if(runningActivities++ == 0) {
            Logging.log(TAG, "App started")
            Mixpanel.timeEvent(EVENT_APP_CLOSED)
        }
    }

    private fun registerActivityStop() {
        // Pre-decrement compares the new value: the stop that takes the count from 1 to 0 tracks
        // the event.
        if(--runningActivities == 0) {
            Logging.log(TAG,"No alive activities")
            Mixpanel.trackEvent(EVENT_APP_CLOSED)
        }
    }

    fun init(activity: Activity) {
        activity.application.registerActivityLifecycleCallbacks(lifeCycleListener)
    }
}
