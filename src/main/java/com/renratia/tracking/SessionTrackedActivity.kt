package com.renratia.tracking

/**
 * Marks an activity whose visible time counts towards the app session (see AnalyticsSessionTracker).
 */
interface SessionTrackedActivity
