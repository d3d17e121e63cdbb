/*
 * Logs each acknowledge-purchase result's response code and debug message at info level under the
 * manager's tag; the result is not otherwise acted on.
 */
package com.renratia.lifeshop.iap

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult

internal object AcknowledgeResponseListener: AcknowledgePurchaseResponseListener {
    override fun onAcknowledgePurchaseResponse(result: BillingResult) {
        Log.i(GoogleIAPManager.TAG, "acknowledgePurchase result [${result.getResponseCode()}/${result.getDebugMessage()}]")
    }
}
