/*
 * Routes analytics calls to one shared Mixpanel client and sends Adjust events straight through
 * the Adjust SDK. initializeMixPanelWithToken must run first. Until then the client is null and
 * every Mixpanel call is skipped, except reading distinctID, which throws. Event properties arrive
 * either as JSON text, which is parsed here, or as a ready JSONObject, and an empty payload is
 * tracked as an event without properties. Parse failures are logged, and the event or properties
 * are dropped.
 */
package com.renratia.plugin

import android.content.Context
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.renratia.Logging
import org.json.JSONException
import org.json.JSONObject

/**
 * Wraps the native Mixpanel SDK and Adjust event tracking
 */
object Mixpanel {
    val TAG = Mixpanel::class.java.simpleName

    /**
     * Throws NullPointerException if read before initializeMixPanelWithToken has set the client.
     */
    val distinctID: String
        get() = mixpanelAPI!!.distinctId

    private var mixpanelAPI: MixpanelAPI? = null

    fun initializeMixPanelWithToken(context: Context, token: String) {
        mixpanelAPI = MixpanelAPI.getInstance(context, token)
    }

    /**
     * Malformed JSON is logged, and no super properties are registered.
     */
    fun registerSuperProperties(propertiesJson: String) {
        try {
            val superProperties = JSONObject(propertiesJson)
            Logging.log(TAG, "Mixpanel super properties were received.\nSetting mixpanelAPI super properties..")
            mixpanelAPI?.registerSuperProperties(superProperties)
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "JSONException", e)
        }

    }

    fun sendCachedData() {
        mixpanelAPI?.flush()
    }

    fun setDistinctID(distinctID: String?) {
        Logging.log(TAG, "Setting mixpanelAPI distinct id..")
        mixpanelAPI?.identify(distinctID)
    }

    fun timeEvent(event: String) {
        Logging.log(TAG, "Time Event - Event='$event'")
        mixpanelAPI?.timeEvent(event)
    }

    /**
     * Adjust calls do not use the Mixpanel client, so they run even before initialization.
     */
    fun trackAdjustEvent(token: String) {
        Adjust.trackEvent(AdjustEvent(token))
    }

    fun trackAdjustPurchaseEvent(token: String, revenue: Double, currency: String) {
        val adjustEvent = AdjustEvent(token)
        adjustEvent.setRevenue(revenue, currency)
        Adjust.trackEvent(adjustEvent)
    }

    fun trackEvent(eventName: String) {
        Logging.log(TAG, "Track Event - Event='" + eventName + "'")
        mixpanelAPI?.track(eventName, null)
    }

    fun trackEventWithProperties(eventName: String, propertiesJson: String) {
        try {
           Logging.log(TAG, "properties json is $propertiesJson")
            // Blank text skips parsing and tracks the bare event; "{}" is not blank, so it is
            // parsed and sent as an empty properties object.
            if (propertiesJson.isNotBlank()) {
                val properties = JSONObject(propertiesJson)
                Logging.log(TAG, "Track Event - Event='$eventName' Properties='$properties")
                mixpanelAPI?.track(eventName, properties)
            } else {
                mixpanelAPI?.track(eventName)
            }
        } catch (e: JSONException) {
            Logging.logErrorWithException(TAG, "JSONException", e)
        }

    }

    fun trackEventWithPropertiesJSONObject(eventName: String, properties: JSONObject) {
        // An object with no keys (length 0) is tracked as the bare event.
        if (properties.length() > 0) {
            Logging.log(TAG, String.format("Track Event - Event='%s' Properties='%s", eventName, properties))
            mixpanelAPI?.track(eventName, properties)
        } else {
            mixpanelAPI?.track(eventName)
        }

    }
}
