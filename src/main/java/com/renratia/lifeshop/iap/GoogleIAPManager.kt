/*
 * Wraps the Google Play Billing client as a single shared store backend that looks up product
 * details, runs purchase flows, lists owned purchases and acknowledges them. Each suspend entry
 * point sets an AtomicBoolean before starting an asynchronous billing call, then polls that flag
 * in waitForIt until a billing callback or a listener clears it, and reads the outcome from a
 * shared field. onPurchasesUpdated decides from which flag is set whether an update belongs to a
 * purchase flow or to a purchase listing. Calls reconnect first when the client is not ready, and
 * the connection listener clears isConnecting whatever the setup outcome. The instance also
 * listens on storeBus for lifecycle events.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.GooglePayload
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

import org.greenrobot.eventbus.Subscribe

class GoogleIAPManager(internal val app: Application): IAPProductManager, BillingClientStateListener, PurchasesUpdatedListener {
    companion object {
        /**
         * Milliseconds a timed wait may last before waitForIt clears the flag itself: 5 * 1000 =
         * 5000 ms, roughly 166 polls at 30 ms each.
         */
        private var TIMEOUT = 5 * 1000
        internal val TAG = GoogleIAPManager::class.java.simpleName

        /**
         * Volatile so the unlocked first read in getInstance sees a fully built instance that
         * another thread published.
         */
        @Volatile private var INSTANCE: GoogleIAPManager? = null

        /**
         * Double-checked locking: the second null check inside synchronized stops two racing
         * threads from each building a client, and init runs before INSTANCE is published.
         */
        fun getInstance(app: Application): GoogleIAPManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GoogleIAPManager(app).also {
                    it.init()
                    INSTANCE = it
                }
            }
        }
    }

    /**
     * Product info read by getProductInfo once gettingProductInfo drops; it is reset to null
     * before each query.
     */
    internal var productData : List<IAPProductInfo>?    = null
    override val storeName                              = "GooglePlay"
    /**
     * Becomes true only when setup finishes with OK and false again on disconnect; init returns
     * early while it is true.
     */
    private var initialized                             = AtomicBoolean(false)


    /**
     * Held true while a connection attempt is in flight; both connection callbacks clear it, which
     * ends the wait in reconnect.
     */
    private var isConnecting                            = AtomicBoolean(false)
    private lateinit var billingClient: BillingClient

    /**
     * While true, getProductInfo callers do not start a second query but wait on this same flag.
     */
    internal var gettingProductInfo                     = AtomicBoolean(false)
    /**
     * Also steers onPurchasesUpdated to handlePurchasesUpdatedResponse when no purchase flow is
     * active.
     */
    private var requestingPurchaseUpdates               = AtomicBoolean(false)
    /**
     * Set only after launchBillingFlow returns OK; requestPurchase waits without a timeout until
     * it is cleared.
     */
    private var requestingPurchase                      = AtomicBoolean(false)
    internal var isDoublecheckingReceiptWithServer      = AtomicBoolean(false)

    /**
     * Last known purchase list; null after a failed update callback, which getPurchaseUpdates
     * turns into an empty list.
     */
    private var purchaseUpdates: List<PurchaseData>? = null
    /**
     * The sku of the running purchase flow, used to choose the matching receipt among the
     * purchases in the callback.
     */
    private var purchaseRequestSku: String?             = null
    /**
     * Outcome handed from the billing callbacks to the waiting requestPurchase; null at return
     * means a TIMED_OUT failure.
     */
    private var purchaseResult: PurchaseResult?         = null

    /**
     * Cached details that requestPurchase needs to build flow params; a sku without an entry here
     * cannot be bought.
     */
    internal var skuDetails: List<SkuDetails>?          = null

    /**
     * Turns a purchase-flow callback into purchaseResult, considering only the receipt whose sku
     * equals purchaseRequestSku. OK with no matching receipt is a failure, and ITEM_ALREADY_OWNED
     * with a matching receipt becomes a PurchaseSuccess that still carries the ALREADY_OWNED code.
     */
    private fun handlePurchaseResponse(
            billingResult: BillingResult,
            purchases: List<Purchase>) {
        logDebug(TAG, "handlePurchaseResponse([${billingResult.responseCode}, ${billingResult.debugMessage}], $purchases)")

        val purchase = purchases.firstOrNull { it.sku == purchaseRequestSku }
        purchaseResult = when(billingResult.responseCode) {
            BillingResponseCode.OK -> {
                if(null == purchase) {
                    PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Illegal state in purchase machine")
                } else {
                    PurchaseSuccess(PurchaseResponseCodes.SUCCESS, storeName, PurchaseData(
                    purchase.orderId,
                    purchase.sku,
                    purchase.purchaseTime,
                    purchase.purchaseToken,
                    PurchaseState.PURCHASED,
                    purchase.packageName,
                    purchase.developerPayload ?: "",
                    purchase.originalJson,
                    GooglePayload(purchase.originalJson, purchase.signature),
                    purchase.isAcknowledged))
                }
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                if(null == purchase) {
                    // A PurchaseFailed with ALREADY_OWNED makes requestPurchase ask the purchase
                    // history for a receipt.
                    PurchaseFailed(
                            PurchaseResponseCodes.ALREADY_OWNED,
                            storeName,
                            "User already owns product, failed to find receipt"
                    )
                } else {

                    PurchaseSuccess(
                            PurchaseResponseCodes.ALREADY_OWNED,
                            storeName,
                            PurchaseData(
                            purchase.orderId,
                            purchase.sku,
                            purchase.purchaseTime,
                            purchase.purchaseToken,
                            PurchaseState.PURCHASED,
                            purchase.packageName,
                            purchase.developerPayload ?: "",
                            purchase.originalJson,
                            GooglePayload(purchase.originalJson, purchase.signature),
                            purchase.isAcknowledged)
                    )
                }
            }
            BillingResponseCode.USER_CANCELED ->
                PurchaseFailed(PurchaseResponseCodes.CANCEL, storeName, "User cancelled purchase")
            else -> PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Purchase failed. [${billingResult.responseCode}/${billingResult.debugMessage}]")
        }
    }

    /**
     * On a non-OK code the purchase list is dropped rather than kept stale; otherwise each billing
     * state maps to the local PurchaseState, with anything other than PENDING or PURCHASED
     * becoming UNKNOWN.
     */
    private fun handlePurchasesUpdatedResponse(billingResult: BillingResult, purchases: List<Purchase>) {
        if(BillingResponseCode.OK != billingResult.responseCode) {
            logDebug(TAG, "handlePurchasesUpdatedResponse(${billingResult.responseCode}, ${billingResult.debugMessage}], $purchases)")
            purchaseUpdates = null
        } else {
            purchaseUpdates = purchases.map { p ->
                val state = when(p.purchaseState) {
                    Purchase.PurchaseState.PENDING -> PurchaseState.PENDING
                    Purchase.PurchaseState.PURCHASED -> PurchaseState.PURCHASED
                    else -> PurchaseState.UNKNOWN
                }
                PurchaseData(p.orderId,
                        p.sku,
                        p.purchaseTime,
                        p.purchaseToken,
                        state,
                        p.packageName,
                        p.developerPayload ?: "",
                        p.originalJson,
                        GooglePayload(p.originalJson, p.signature),
                        p.isAcknowledged)
            }
        }
    }

    /**
     * Builds the client with this object as the purchase listener, starts the connection and
     * subscribes to lifecycle events. getInstance calls it once per created instance.
     */
    private fun init() {
        if(true == this.initialized.get()) { return }
        // Child directed and under age of consent are both set to 1
        this.billingClient = BillingClient.newBuilder(app.applicationContext)
                .setListener(this)
                .setChildDirected(1)
                .setUnderAgeOfConsent(1)
                .enablePendingPurchases()
                .build()

        // Launch the Google Play Billing library and establish a connection
        // If you receive a BILLING_RESPONSE_RESULT_OK in the onBillingSetupFinished() method,
        // connect to Google Play for that user session:
        if(!billingClient.isReady) {
            logDebug(TAG, "Google Play BillingClient: Start connection...")
            // The outcome arrives later in onBillingSetupFinished, which receives this object as
            // its listener.
            billingClient.startConnection(this)
        } else {
            logDebug(TAG, "Google Play BillingClient: is ready!")
        }
        // Registration is needed for the @Subscribe method onLifecycleEvent to receive events.
        storeBus.register(this)
    }

    private fun logPurchaseResult(result: PurchaseResult?): String {
        // The when has no else branch, so as an expression it compiles only while PurchaseSuccess
        // and PurchaseFailed cover every PurchaseResult.
        return when (result) {
            null -> "null"
            is PurchaseSuccess, is PurchaseFailed -> result.toString()
        }
    }

    /**
     * Reopens the connection when the client is not ready; no wait is done here.
     */
    private fun onCreate() {
        if(!this.billingClient.isReady) {
            this.billingClient.startConnection(this)
        }
    }

    private fun onDestroy() {
        this.billingClient.isReady
        // Clearing the request flags releases any caller polling them in waitForIt; a
        // requestPurchase released this way with no result returns a TIMED_OUT failure.
        gettingProductInfo.set(false)
        requestingPurchase.set(false)
        requestingPurchaseUpdates.set(false)
    }

    private fun onPause() { }

    private fun onResume() { }

    /**
     * Asks the purchase history for a receipt of sku, through a listener that writes into a
     * mutable holder, and waits up to the timeout for isDoublecheckingReceiptWithServer to drop.
     * If the holder is still empty afterwards, a FAILED result is returned.
     */
    suspend fun doublecheckReceiptWithServer(sku: String): PurchaseResult {
        if(!this.billingClient.isReady) { reconnect() }

        val result = Ref.ObjectRef<PurchaseResult?>()
        result.element = null
        // getAndSet lets only one history query start while the flag is held.
        if(!isDoublecheckingReceiptWithServer.getAndSet(true)) {
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, ReceiptDoublecheckListener(this,
                    sku, result))
        }

        waitForIt(isDoublecheckingReceiptWithServer)

        return result.element ?: PurchaseFailed(
                PurchaseResponseCodes.FAILED,
                storeName,
                "PurchaseResult was null when checking for "
        )
    }

    override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
        // Acknowledges only a successful purchase that is not yet fulfilled; the call is
        // asynchronous and this method does not wait for its answer.
        if(success && !purchaseData.fulfilled) {
            val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchaseData.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(params, AcknowledgeResponseListener)
        }
    }

    /**
     * Queries INAPP details for the given skus and returns productData once the flag drops.
     * ProductInfoListener receives this manager; if the wait times out first, productData is still
     * null and an empty list is returned.
     */
    override suspend fun getProductInfo(skus: List<String>) : List<IAPProductInfo>{
        if(!this.gettingProductInfo.getAndSet(true)) {
            if(!billingClient.isReady) {
                // Have to reconnect
                logDebug(TAG, "getProductInfo() -> Billing client is not ready, will try to reconnect")
                reconnect()
            } else {
                logDebug(TAG, "getProductInfo() -> Billing client is ready!")
            }

            // Clearing first means a failed or timed-out query yields an empty list instead of the
            // previous one.
            productData = null
            val params = SkuDetailsParams.newBuilder()
                    .setSkusList(skus)
                    .setType(BillingClient.SkuType.INAPP)
                    .build()

            billingClient.querySkuDetailsAsync(params, ProductInfoListener(this))
        }

        waitForIt(gettingProductInfo)

        return productData ?: emptyList()
    }

    /**
     * Reads owned INAPP purchases with the blocking queryPurchases call and maps them to
     * PurchaseData, resolving PENDING, PURCHASED or UNKNOWN states as the update callback does.
     */
    override suspend fun getPurchaseUpdates(): List<PurchaseData> {
        if(!this.requestingPurchaseUpdates.getAndSet(true)) {
            if(!this.billingClient.isReady) {
                reconnect()
            }

            val result: Purchase.PurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP)
            logDebug(TAG, "getPurchaseUpdates() -> Purchaseresult.responseCode: ${result.responseCode}," +
                    " billingresult.responseCode: ${result.billingResult.responseCode}, debug message: ${result.billingResult.debugMessage}")
            // The list is replaced when either code is OK; only when both are non-OK does
            // purchaseUpdates keep what it held before.
            if(result.responseCode != BillingClient.BillingResponseCode.OK &&
                    result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            } else {
                purchaseUpdates = result.purchasesList.map { p ->
                    logDebug(TAG, "getPurchaseUpdates() -> purchase: $p")

                    val state = when(p.purchaseState) {
                        Purchase.PurchaseState.PENDING -> PurchaseState.PENDING
                        Purchase.PurchaseState.PURCHASED -> PurchaseState.PURCHASED
                        else -> PurchaseState.UNKNOWN
                    }
                    PurchaseData(p.orderId,
                            p.sku,
                            p.purchaseTime,
                            p.purchaseToken,
                            state,
                            p.packageName,
                            p.developerPayload ?: "",
                            p.originalJson,
                            GooglePayload(p.originalJson, p.signature),
                            p.isAcknowledged)
                }
            }

            // Cleared here because no callback is awaited. A caller that finds the flag already
            // set skips the query and returns the current purchaseUpdates at once, without
            // waiting.
            requestingPurchaseUpdates.set(false)
        }

        logDebug(TAG, "getPurchaseUpdates() -> Done, will return $purchaseUpdates")

        return purchaseUpdates ?: emptyList()
    }

    override val isIapEnabled: Boolean
        get() = TODO("isIapEnabled is not yet implemented")

    // Callback if the billing client is disconnected
    override fun onBillingServiceDisconnected() {
        // Clearing isConnecting ends any reconnect wait; clearing initialized lets init run again.
        logDebug(TAG, "Google Play BillingClient.onBillingServiceDisconnected()...")
        isConnecting.set(false)
        initialized.set(false)
    }

    // Callback for when setup process of the billing client finished
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Logs each setup code; only OK changes state.
        when(billingResult.responseCode) {
            BillingResponseCode.SERVICE_TIMEOUT -> logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: Service Timeout. ${billingResult.debugMessage}")
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: Feature Not Supported! ${billingResult.debugMessage}")
            BillingResponseCode.SERVICE_DISCONNECTED -> logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: Service Disconnected! ${billingResult.debugMessage}")
            BillingResponseCode.OK -> {
                logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: OK!")
                initialized.set(true)
            }
            BillingResponseCode.SERVICE_UNAVAILABLE -> logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: Service Unavailable! ${billingResult.debugMessage}")
            BillingResponseCode.BILLING_UNAVAILABLE -> logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: Billing Unavailable! ${billingResult.debugMessage}")
            BillingResponseCode.DEVELOPER_ERROR -> logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: Developer Error! ${billingResult.debugMessage}")
            BillingResponseCode.ERROR -> logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: Error! ${billingResult.debugMessage}")
            BillingResponseCode.ITEM_ALREADY_OWNED -> logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: Item Already Owned! ${billingResult.debugMessage}")
            else -> logDebug(TAG, "Google Play BillingClient.onBillingSetupFinished: Unknown value: ${billingResult.responseCode}. Message: $ ${billingResult.debugMessage}")
        }
        // Runs for every code, so a waiting reconnect always ends; callers then check isReady
        // themselves.
        isConnecting.set(false)
    }


    /**
     * Called through storeBus after init registers this object; only ON_CREATE and ON_DESTROY
     * change anything.
     */
    @Subscribe
    fun onLifecycleEvent(event: LifeCycleEvent) {
        logDebug(TAG, "onLifecycleEvent($event)")
        when(event.state) {
            LifeCycleState.ON_CREATE -> {
                logDebug(TAG, "will call onCreate()")
                onCreate()
            }
            LifeCycleState.ON_PAUSE -> onPause()
            LifeCycleState.ON_RESUME -> onResume()
            LifeCycleState.ON_DESTROY -> {
                logDebug(TAG, "onDestroy()")
                onDestroy()
            }
            else -> { }
        }
    }

    /**
     * Routes an update by which request is active: a running purchase flow first, then a purchase
     * listing. Updates arriving while neither flag is set are ignored.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val code: Int = billingResult.responseCode
        if(requestingPurchase.get()) { // Make sure the purchase is the initiated by the user
            // This call comes from the initiated requestPurchase
            if(null == purchaseRequestSku) {
                // Received a purchase result but we have no idea of which product it was affiliated to
                // Something is REALLY off.
                logDebug(TAG, "Google Play BillingClient.onPurchasesUpdated($code, $purchases) -> Illegal state, we are requesting purchase but have no idea of what sku\"")
                purchaseResult = PurchaseFailed(PurchaseResponseCodes.INVALID_PURCHASE, storeName, "Lost track of purchasable sku")
            } else {
                if(code == BillingResponseCode.ITEM_ALREADY_OWNED && purchases == null) {
                    logDebug(TAG, "Google Play BillingClient.onPurchasesUpdated, item already owned but purchases was null. Try fetching async...")
                }

                // A null list becomes empty, so with OK the result is a FAILED "illegal state",
                // and with ITEM_ALREADY_OWNED it is an ALREADY_OWNED failure that triggers the
                // history check.
                val tmpPurchases = purchases?.toList() ?: listOf()
                handlePurchaseResponse(billingResult, tmpPurchases)
            }

            // Reset purchase flag
            purchaseRequestSku = null
            // Must follow the purchaseResult assignment, because requestPurchase reads
            // purchaseResult as soon as this flag drops.
            requestingPurchase.set(false)
        } else if(requestingPurchaseUpdates.get()) {
            // This call comes from the initiated purchaseUpdate fetching
            val tmpPurchases = purchases?.toList() ?: listOf()
            handlePurchasesUpdatedResponse(billingResult, tmpPurchases)

            // Reset purchase update flag
            requestingPurchaseUpdates.set(false)
        }
    }

    /**
     * Only the first caller starts a connection; others wait on the same flag. The wait ends when
     * setup or disconnect clears isConnecting, or after 5000 ms, so the client may still not be
     * ready afterwards.
     */
    private suspend fun reconnect() {
        // See if we're already busy reconnecting
        if(!isConnecting.getAndSet(true)) {
            // We weren't busy and we need to reconnect.
            // See if we already reconnected for some reason
            if(billingClient.isReady) {
                isConnecting.set(false)
            } else {
                billingClient.startConnection(this)
            }
        }

        // Wait for other thread to reconnect or for us to finish
        waitForIt(isConnecting, true)
    }

    /**
     * Runs one purchase: reconnect if needed, reject when not ready, busy or without cached
     * details, launch the flow, then wait without a timeout for onPurchasesUpdated to clear
     * requestingPurchase.
     */
    override suspend fun requestPurchase(sku: String, activity: Activity): PurchaseResult {
        // Have to reconnect first?
        if(!this.billingClient.isReady) {
            logWarning(TAG, "requestPurchase($sku) -> Billing client not ready for purchase, will try to reconnect")
            reconnect()
        }

        // Is the reconnect successful?
        if(!this.billingClient.isReady) {
            return PurchaseFailed(PurchaseResponseCodes.NOT_READY, storeName, "BillingClient not ready.")
        } else if(activity == null) {
            return PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Activity was null when launching purchase flow")
        } else if(requestingPurchase.get()) {
            return PurchaseFailed(PurchaseResponseCodes.NOT_READY, storeName, "Purchase flow already on it's way")
        }

        // Has to do this so we can match up the receipt later...
        val skuDetails = skuDetails?.firstOrNull { it.sku == sku }

        if(skuDetails == null) {
            return PurchaseFailed(PurchaseResponseCodes.NOT_READY, storeName, "No skudetails found for sku")
        } else {
            purchaseRequestSku = sku
        }

        // Builds the Billing flow params with the sku details of the item to purchase and then starts the process.
        val flowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()

        // Reset
        purchaseResult = null
        // Cleared just before, so a result from an earlier flow cannot be returned for this one.
        var responseCode: BillingResult = billingClient.launchBillingFlow(activity, flowParams)

        // Example: launch returns ITEM_ALREADY_OWNED, so purchaseResult is an ALREADY_OWNED
        // failure and the flag stays false. The wait then ends at once, and the history check may
        // replace the result with a success. Any other non-OK code leaves the result null, which
        // is returned as TIMED_OUT.
        when(responseCode.responseCode) {
            BillingResponseCode.ITEM_ALREADY_OWNED -> purchaseResult = PurchaseFailed(PurchaseResponseCodes.ALREADY_OWNED, storeName, responseCode.debugMessage, null)
            BillingResponseCode.OK -> requestingPurchase.set(true)
            else -> {
                logWarning(TAG, "launchBillingFlow responsecode looks unhealthy: ${responseCode.responseCode}")
            }
        }

        // No timeout, since the user may stay in the purchase screen; only onPurchasesUpdated or
        // ON_DESTROY ends this wait.
        waitForIt(requestingPurchase, false) // the user may interact with the purchase view for a long time.

        val pr = purchaseResult
        // Covers both ALREADY_OWNED failures: the one from launchBillingFlow and the one from a
        // callback without a matching receipt.
        if(pr is PurchaseFailed && pr.errorCode == PurchaseResponseCodes.ALREADY_OWNED) {
            var r = doublecheckReceiptWithServer(sku)
            if(r is PurchaseSuccess) {
                purchaseResult = r
            }
        }

        return purchaseResult ?: PurchaseFailed(
                PurchaseResponseCodes.TIMED_OUT,
                storeName,
                "PurchaseResult was null when returning"
        )
    }

    /**
     * Polls the flag every 30 ms until it is false. With shouldTimeout, it clears the flag itself
     * after TIMEOUT ms, e.g. a start at 0 ends on the first poll after 5000 ms. Callers then find
     * their result field still empty and return their fallback.
     */
    private suspend fun waitForIt(flag: AtomicBoolean, shouldTimeout: Boolean = true) {
        val start = System.currentTimeMillis()

        while(flag.get()) {
            delay(30)
            if(shouldTimeout) {
                // Request shouldn't take this long
                if (System.currentTimeMillis() > start + TIMEOUT) {
                    // We must unlock if our timeout is reached, this would indicate an error
                    // of some sort
                    flag.set(false)
                }
            }
        }
    }
}
