/*
 * Checks whether the app is licensed on the current platform and reports one Boolean through a
 * callback. On GooglePlay it builds a LicenseChecker on first use and gives it a
 * LicenseCheckerListener. The listener maps the library's allow, dontAllow and applicationError
 * responses to true or false and reruns checkAccess on RETRY up to three times. Kindle always
 * reports true, and any other platform reports false.
 */
package com.renratia.life.world

import android.app.Activity
import android.provider.Settings

import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.LicenseChecker
import com.google.android.vending.licensing.LicenseCheckerCallback
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.ResponseData
import com.renratia.TocaConfiguration
import com.renratia.licensing.RenraTiaPolicy

class WorldLicenseListener(val context: Activity) {
    companion object {
        private val TAG = WorldLicenseListener::class.java.simpleName
        val SALT = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    }

    fun checkLicense(onFinished: (valid: Boolean) -> Unit) {
        log(TAG, "checkLicense()")

        // For Kindle and other platforms the callback runs before checkLicense returns, while for
        // GooglePlay the license library calls it later.
        when (TocaConfiguration.platform) {
            TocaConfiguration.Platform.GooglePlay -> licenseChecker.checkAccess(LicenseCheckerListener(licenseChecker, onFinished))
            TocaConfiguration.Platform.Kindle -> onFinished(true)
            else -> onFinished(false)
        }
    }


    // compute lazily, when we actually need them

    private val licenseChecker: LicenseChecker by lazy {
        log(TAG, "LicenseChecker lazy called")

        val android_id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        val policy = RenraTiaPolicy(context, AESObfuscator(SALT, context.packageName, android_id))

        // The checker is built with the application context, the policy and the license key from
        // TocaConfiguration.
        LicenseChecker(context.applicationContext, policy, TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY)
    }

    /**
     * Each checkLicense call creates its own listener, and a retry passes the same listener back
     * in, so retryCount carries across the attempts of one check.
     */
    private class LicenseCheckerListener(val licenseChecker: LicenseChecker, val callback: (valid: Boolean) -> Unit,
                                         var policyResponse: Int = 0, var retryCount: Int = 0): LicenseCheckerCallback {

        override fun allow(reason: Int) {
            log(TAG, "LicenseCheckerListener.allow($reason)")

            when (reason) {
                Policy.LICENSED -> callback(true)
                Policy.RETRY -> {
                    // The counter is incremented before the comparison. The first three RETRY
                    // responses start a new check, and on the fourth retryCount goes from 3 to 4,
                    // 4 > 3 holds, and the callback gets false.
                    if (++retryCount > 3) {
                        callback(false)
                    } else {
                        licenseChecker.checkAccess(this)
                    }
                }
                Policy.NOT_LICENSED -> callback(false)
            }
        }

        override fun dontAllow(reason: Int, responseData: ResponseData) {
            log(TAG, "LicenseCheckerListener.dontAllow($reason)")

            // The reason is stored in policyResponse, and the branches then behave like allow,
            // sharing the same retryCount.
            policyResponse = reason
            when (policyResponse) {
                Policy.LICENSED -> callback(true)
                Policy.RETRY -> {
                    if (++retryCount > 3) {
                        callback(false)
                    } else {
                        licenseChecker.checkAccess(this)
                    }
                }
                Policy.NOT_LICENSED -> callback(false)
            }
        }

        override fun applicationError(errorCode: Int) {
            log(TAG, "LicenseCheckerListener.applicationError($errorCode)")
            // An application error reports false at once, without retrying.
            callback(false)
        }
    }
}
