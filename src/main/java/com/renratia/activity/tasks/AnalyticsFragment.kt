/*
 * Starts Crashlytics, Mixpanel, Adjust attribution tracking and remote config once the host
 * activity exists, then tells the host it is done. onAttach takes the host as the result listener
 * and rejects hosts that are not listeners. onActivityCreated then runs each initializer only when
 * its TocaConfiguration flag or token allows it. It ends by sending a LicenseComplete result
 * through onComplete. Adjust attribution changes are copied into Mixpanel super properties for as
 * long as Adjust calls the listener.
 */
package com.renratia.activity.tasks

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEventFailure
import com.adjust.sdk.AdjustEventSuccess
import com.adjust.sdk.AdjustSessionFailure
import com.adjust.sdk.AdjustSessionSuccess
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnAttributionChangedListener
import com.adjust.sdk.OnEventTrackingFailedListener
import com.adjust.sdk.OnEventTrackingSucceededListener
import com.adjust.sdk.OnSessionTrackingFailedListener
import com.adjust.sdk.OnSessionTrackingSucceededListener
import com.crashlytics.android.Crashlytics
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.activity.RenraTiaGameActivity
import com.renratia.plugin.Mixpanel
import com.renratia.tracking.AdjustProperties
import com.renratia.utils.RemoteConfigManager
import io.fabric.sdk.android.Fabric
import org.json.JSONException

class AnalyticsFragment : Fragment() {

    companion object {
        val TAG = AnalyticsFragment::class.java.simpleName

        /**
         * The arguments bundle is empty, and nothing in this fragment reads it.
         */
        fun newInstance(): AnalyticsFragment {
            val fragment = AnalyticsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Set in onAttach and cleared in onDetach; while it is null, onComplete sends nothing.
     */
    private var mListener: OnFragmentResultListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    /**
     * Picks the production or sandbox environment from ADJUST_PRODUCTION_ENVIRONMENT, so a false
     * flag sends all tracking to sandbox. The attribution listener is always registered; the four
     * tracking listeners only when debugging is on.
     */
    private fun initAdjust() {
        Logging.log(TAG, "initAdjust()")

        val config = AdjustConfig(
                activity,
                TocaConfiguration.ADJUST_TOKEN,
                if (TocaConfiguration.ADJUST_PRODUCTION_ENVIRONMENT)
                    AdjustConfig.ENVIRONMENT_PRODUCTION
                else
                    AdjustConfig.ENVIRONMENT_SANDBOX)

        config.setOnAttributionChangedListener(object : OnAttributionChangedListener {
            override fun onAttributionChanged(attributionProperties: AdjustAttribution?) {
                try {
                    // If the attribution is null, all four fields pass as null. The JSON is
                    // registered as Mixpanel super properties.
                    Mixpanel.registerSuperProperties(AdjustProperties(attributionProperties?.adgroup, attributionProperties?.campaign,
                            attributionProperties?.creative, attributionProperties?.network).toJSON())
                } catch (e: JSONException) {
                    // in the super unlikely event of error, swallow exception and don't register
                    Logging.log(TAG, "Failed to output Adjust properties as JSON: " + e.message)
                }
            }
        })
        // These listeners only log, so turning debugging off changes logging and nothing else.
        if (Logging.isDebuggingEnabled()) {
            // set up some extra hooks for debugging
            config.setLogLevel(LogLevel.VERBOSE)
            config.setOnEventTrackingFailedListener(object : OnEventTrackingFailedListener {
                override fun onFinishedEventTrackingFailed(failure: AdjustEventFailure) {
                    Logging.log(TAG, "Adjust EventTracking failed: AdID: " + failure.adid + ", Token: " +
                            failure.eventToken + ", Message: " + failure.message + ", Will retry: " +
                            failure.willRetry + ", JSON response: " + failure.jsonResponse)
                }
            })
            config.setOnEventTrackingSucceededListener(object : OnEventTrackingSucceededListener {
                override fun onFinishedEventTrackingSucceeded(success: AdjustEventSuccess) {
                    Logging.log(TAG, "Adjust EventTracking Succeeded: " + success + '.')
                }
            })
            config.setOnSessionTrackingFailedListener(object : OnSessionTrackingFailedListener {
                override fun onFinishedSessionTrackingFailed(failure: AdjustSessionFailure) {
                    Logging.log(TAG, "Adjust SessionTracking Failed: " + failure)
                }
            })
            config.setOnSessionTrackingSucceededListener(object : OnSessionTrackingSucceededListener {
                override fun onFinishedSessionTrackingSucceeded(success: AdjustSessionSuccess) {
                    Logging.log(TAG, "Adjust SessionTracking Succeeded: " + success)
                }
            })
        }

        // Comes after every setter, because Adjust receives the config here and later changes to
        // it would not be seen by this call.
        Adjust.onCreate(config)
    }

    /**
     * Crashlytics and Mixpanel are independent: either, both or neither start. A blank
     * MIXPANEL_TOKEN, including one of only spaces, skips Mixpanel.
     */
    private fun initAnalytics() {
        Logging.log(TAG, "initAnalytics")
        if(TocaConfiguration.ENABLE_CRASHLYTICS) {
            Logging.log(TAG, "will init fabric...")
            Fabric.with(activity, Crashlytics())
        }
        if(TocaConfiguration.MIXPANEL_TOKEN.isNotBlank()) {
            Logging.log(TAG, "will init mixpanel")
            // The !! throws if the fragment is no longer attached to an activity.
            Mixpanel.initializeMixPanelWithToken(activity!!, TocaConfiguration.MIXPANEL_TOKEN)
        }
    }

    private fun initRemoteConfig() {
        Logging.log(TAG, "initRemoteConfig()")
        // Remote config is keyed on the application rather than the activity.
        if(activity != null) {
            RemoteConfigManager.getInstance(activity!!.application).initConfig()
        }
    }

    /**
     * Always reports LicenseComplete, whatever the initializers did.
     */
    private fun onComplete() {
        mListener?.onFragmentComplete(LicenseComplete())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Logging.log(TAG, "Initializing Analytics!")

        // A missing activity, a missing intent, or an absent extra (which defaults to false) all
        // lead to analytics starting. Only an intent carrying ARGS_SKIP_INIT=true skips
        // initAnalytics.
        val intent = activity?.intent
        if(activity == null || intent == null ||
            !intent.getBooleanExtra(RenraTiaGameActivity.ARGS_SKIP_INIT, false)) {
            initAnalytics()
        }

        // Adjust and remote config ignore the skip extra and depend only on their configuration.
        if(TocaConfiguration.ADJUST_TOKEN.isNotEmpty()) {
            initAdjust()
        }
        if(TocaConfiguration.REMOTE_CONFIG_ENABLED) {
            // Remote config starts only with WRITE_EXTERNAL_STORAGE granted; otherwise this is
            // just logged and startup still completes.
            if(ContextCompat.checkSelfPermission(activity!!,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED) {
                initRemoteConfig()
            } else {
                Logging.log(TAG, "Missing required permission to launch RemoteConfig")
            }
        }

        // Runs on every path, so the host always gets a result once its activity is created.
        onComplete()
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing here means any host that survives onAttach has a listener set before
        // onActivityCreated runs.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentResultListener")
        }
    }
}
