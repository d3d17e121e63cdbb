/*
 * Gates the host activity on a license check before reporting completion to it. When the build
 * targets Google Play and has a licensing key, a LicenseChecker runs with a device-keyed policy.
 * Its callback then reports completion, retries, opens the store, or asks the user through a
 * yes/no dialog that can finish the activity. Otherwise, if the manifest meta-data names a partner
 * class, a PartnerLicenseManager is loaded by that name; with neither, completion is reported at
 * once. The host must implement OnFragmentResultListener, which receives LicenseComplete, and the
 * same Google-before-partner order decides teardown in onDestroyView.
 */
package com.renratia.activity.tasks

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ResponseData
import com.renratia.Logging
import com.renratia.R
import com.renratia.TocaConfiguration
import com.renratia.concurrency.LifecycleScope
import com.renratia.extensions.alertYesOrNo
import com.renratia.licensing.PartnerLicenseManager
import com.renratia.licensing.RenraTiaPolicy
import com.renratia.utils.loadInstance

import kotlinx.coroutines.launch

/**
 * A simple [Fragment] subclass.
 * Use the [LicenseFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class LicenseFragment : Fragment() {
    /**
     * Host activity, cast in onAttach and cleared in onDetach, so completion reports are dropped
     * while the fragment is detached.
     */
    private var mListener: OnFragmentResultListener? = null
    private var mPartnerLicenseManager: PartnerLicenseManager? = null
    /**
     * Last reason passed to dontAllow; it starts at 0 and applicationError never changes it, so
     * the dialog buttons there act on the reason from an earlier dontAllow, if any.
     */
    internal var mPolicyResponse: Int = 0
    /**
     * Registered on the fragment's lifecycle in onCreate, which runs before onActivityCreated can
     * trigger any launch in toggleLoadIcon.
     */
    private val scope = LifecycleScope()

    private val SALT: ByteArray =
            byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    /**
     * Built on first access, which needs an attached activity because of the !! calls; its helper
     * is keyed by SALT, the package name and the device's ANDROID_ID. onDestroyView touches it
     * only under the same flag that makes onActivityCreated create it.
     */
    private val mLicenseChecker: LicenseChecker by lazy {
        Logging.log(TAG, "LicenseChecker lazy called")
        LicenseChecker(activity!!.applicationContext,
                RenraTiaPolicy(activity!!,
                        AESObfuscator(SALT, activity!!.packageName, Settings.Secure.getString(activity!!.contentResolver, Settings.Secure.ANDROID_ID))),
                TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY)
    }

    /**
     * True only for the Google Play platform with a non-null, non-empty license key; computed once
     * so onActivityCreated and onDestroyView take the same branch.
     */
    private val shouldCheckGoogleLicense: Boolean by lazy {
        TocaConfiguration.Platform.GooglePlay == TocaConfiguration.platform &&
                !TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY.isNullOrEmpty()
    }

    private val PARTNER_LICENSING_METADATA = "com.renratia.licensing.classname"

    /**
     * A missing meta-data bundle throws at the !!, and any failure, including an unknown package
     * name, is caught and logged. The result then stays false instead of crashing the fragment.
     */
    private val shouldCheckPartnerLicense: Boolean by lazy {
        var hasMetadata = false
        try {
            val app: ApplicationInfo = activity!!.packageManager.getApplicationInfo(
                    activity!!.packageName, PackageManager.GET_META_DATA)
            val metadata: Bundle? = app.metaData

            // Load the classname from the string meta-data resource that was passed in
            // to see if an implementation of PartnerLicenseManager exists
            val classname = metadata!!.getString(PARTNER_LICENSING_METADATA)

            // Both a missing key and an empty string value count as no partner licensing.
            hasMetadata = !classname.isNullOrEmpty()

        } catch (e: Exception) {
            Logging.logErrorWithException(TAG, "Failed to load meta-data, NameNotFound: " + e.message, e)
        }

        hasMetadata
    }

    /**
     * Handed to LicenseChecker.checkAccess; each of its three outcomes hides the loading layout
     * first or last.
     */
    val mLicenseCheckerCallback: LicenseCheckerCallback = object : LicenseCheckerCallback {
        override fun allow(reason: Int) {
            Logging.log(TAG, "licenseCheckerCallback.allow($reason)")
            onComplete()
            toggleLoadIcon(false)
        }

        override fun dontAllow(reason: Int, data: ResponseData) {
            Logging.log(TAG, "licenseCheckerCallback.dontAllow($reason)")
            toggleLoadIcon(false)

            // Stored so the dialog's positive button, which runs later, can branch on it.
            mPolicyResponse = reason

            var licenseUrl : String? = null
            if (data.decodedExtra != null) {
                licenseUrl = data.decodedExtra["LU"] as String?
            }

            // Cross sell applies only when the reason is NOT_LICENSED, the response extras carry
            // an "LU" entry and the app is a Pass build. The URL is opened in the Play Store
            // package and the activity finishes, so no dialog is shown.
            if (mPolicyResponse == Policy.NOT_LICENSED && licenseUrl != null && TocaConfiguration.IS_GOOGLE_PLAY_PASS_APP) {
                // Special cross sell between Google Play Pass and Premium Google Play
            	activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(licenseUrl)).setPackage("com.android.vending"))

                // Terminate the activity
                if (activity != null && !activity!!.isFinishing) {
                    activity!!.finish()
                }
            } else {
                // Reasons other than NOT_LICENSED and RETRY end here with no action beyond hiding
                // the loading layout.
                if (mPolicyResponse == Policy.NOT_LICENSED) {
                    // Construct a dialog so we can ask the user if they may want to purchase the app
                    activity?.alertYesOrNo(
                            getString(R.string.unlicensed_title),
                            getString(R.string.unlicensed_message),
                            getString(R.string.unlicensed_positive),
                            {
                                when (mPolicyResponse) {
                                    // Inside this dialog mPolicyResponse is NOT_LICENSED, so the
                                    // store branch below is the one taken; `this` is the callback
                                    // object, so a retry reuses it.
                                    Policy.RETRY -> mLicenseChecker.checkAccess(this)
                                    Policy.NOT_LICENSED -> {
                                        Logging.log(TAG, "User unlicensed, will send user to Google Play...")
                                        // Builds the store details link from the activity's
                                        // package name.
                                        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=${activity?.packageName}"))
                                        startActivity(marketIntent)
                                    }
                                }
                            },
                            getString(R.string.unlicensed_negative),
                            {
                                // User is not interested to making a in app purchase, we should terminate the activity
                                if (activity != null && !activity!!.isFinishing) {
                                    activity!!.finish()
                                }
                            })
                } else if (mPolicyResponse == Policy.RETRY) {
                    // Retry checking license
                    mLicenseChecker.checkAccess(this)
                }
            }
        }

        // Shows the same purchase dialog as NOT_LICENSED, but leaves mPolicyResponse as it was.
        override fun applicationError(errorCode: Int) {
            Logging.log(TAG, "licenseCheckerCallback.applicationError($errorCode)")
            toggleLoadIcon(false)

            // Construct a dialog so we can ask the user if they may want to purchase the app
            activity?.alertYesOrNo(
                    getString(R.string.unlicensed_title),
                    getString(R.string.unlicensed_message),
                    getString(R.string.unlicensed_positive),
                    {
                        when (mPolicyResponse) {
                            Policy.RETRY -> mLicenseChecker.checkAccess(this)
                            Policy.NOT_LICENSED -> {
                                Logging.log(TAG, "User unlicensed, will send user to Google Play...")
                                val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=${activity?.packageName}"))
                                startActivity(marketIntent)
                            }
                        }
                    },
                    getString(R.string.unlicensed_negative),
                    {
                        // User is not interested to making an in app purchase, we should terminate the activity
                        if (activity != null && !activity!!.isFinishing) {
                            activity!!.finish()
                        }
                    })
        }
    }

    /**
     * Reports LicenseComplete to the host; nothing happens when no listener is attached.
     */
    private fun onComplete() {
        Logging.log(TAG, "onComplete()")
        mListener?.onFragmentComplete(LicenseComplete())
    }

    /**
     * Finds the loading layout in the host activity's views and, when present, sets it to GONE
     * from a coroutine on scope.
     */
    private fun toggleLoadIcon(on: Boolean) {
        val progressBarLayout = activity?.findViewById<LinearLayout>(R.id.loading_layout)
        if (progressBarLayout != null) {
            // The loading layout is hidden on the lifecycle scope
            scope.launch {
                progressBarLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Takes exactly one path: Google licensing first, then partner licensing, otherwise immediate
     * completion.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onActivityCreated()")
        super.onActivityCreated(savedInstanceState)

        if (shouldCheckGoogleLicense) {
            // Will check google license
            Logging.log(TAG, "Will check google license")
            toggleLoadIcon(true)
            // This first access creates the lazy checker; the result arrives later through
            // mLicenseCheckerCallback.
            mLicenseChecker.checkAccess(mLicenseCheckerCallback)
        } else if (shouldCheckPartnerLicense) {
            // Will load partner licensing manager

            // Load meta-data that registers the particular classname for partner licensing
            val app: ApplicationInfo = activity?.packageManager?.getApplicationInfo(
                    activity!!.packageName, PackageManager.GET_META_DATA) ?:
                    throw RuntimeException("Failed to initialize partner licensing")
            // Unlike in shouldCheckPartnerLicense, a failure here throws RuntimeException, because
            // reaching this branch means the lazy check already found the class name.
            val metadata: Bundle? = app.metaData ?: throw RuntimeException("Failed to initialize partner licensing")

            // Load the classname from the string meta-data resource that was passed in
            val classname = metadata!!.getString(PARTNER_LICENSING_METADATA) ?:
                    throw RuntimeException("Failed to initialize partner licensing")
            Logging.log(TAG, "Trying to load Partner License Manager for class: $classname")

            // Kept in a field so onDestroyView can release it with the activity.
            mPartnerLicenseManager = loadInstance(classname, PartnerLicenseManager::class.java)
        } else {
            Logging.log(TAG, "Should not check google or partner licenses, calling oncomplete")
            onComplete()
        }
    }

    override fun onAttach(context: Context) {
        Logging.log(TAG, "onAttach()")
        super.onAttach(context)
        // A host that does not implement OnFragmentResultListener makes attaching throw.
        if (context is OnFragmentResultListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logging.log(TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        lifecycle.addObserver(scope)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Logging.log(TAG, "onCreateView()")
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_license, container, false)
    }

    /**
     * Releases whichever licensing component onActivityCreated started, using the same lazy flags
     * in the same order.
     */
    override fun onDestroyView() {
        Logging.log(TAG, "onDestroyView()")

        // Check for Google licensing before Partner Licensing
        if (shouldCheckGoogleLicense) {
            Logging.log(TAG, "onDestroyView. Killing LicenseChecker")
            mLicenseChecker.onDestroy()
        } else if (shouldCheckPartnerLicense && activity != null) {
            // Skipped when the activity is already gone or no manager was loaded.
            mPartnerLicenseManager?.onDestroy(activity!!)
        }

        super.onDestroyView()
    }

    override fun onDetach() {
        Logging.log(TAG, "onDetach()")
        super.onDetach()
        // Cleared after super, so later license callbacks no longer reach the host.
        mListener = null
    }

    companion object {

        val TAG = LicenseFragment::class.java.simpleName

        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new LicenseFragment instance.
         */
        fun newInstance(): LicenseFragment {
            // Arguments are set to an empty Bundle; nothing in this class reads them.
            val fragment = LicenseFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
