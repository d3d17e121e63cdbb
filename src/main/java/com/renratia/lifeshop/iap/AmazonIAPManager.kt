/*
 * Adapts the Amazon Appstore purchasing service to the app's IAPProductManager interface by
 * turning its callback responses into suspend calls. Each request stores the RequestId that
 * PurchasingService returns, and the matching listener callback fills a result field and clears
 * that id. The suspend method polls every 30 ms until the id becomes null, then reads the result
 * field. A single shared instance comes from getInstance, which registers the listener, asks for
 * user data and subscribes to storeBus lifecycle events. ON_DESTROY sets shouldCancel and drops
 * all pending ids and cached results, so callbacks that arrive afterwards are discarded.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import android.content.Context
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.model.AmazonPayload
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe

class AmazonIAPManager(private val app: Application) : IAPProductManager, PurchasingListener {
    companion object {
        @Volatile
        private var instance: AmazonIAPManager? = null
        /**
         * Measured in milliseconds against System.currentTimeMillis, so the product,
         * purchase-update and user-data polling loops give up after about 12 seconds.
         */
        private const val TIMEOUT = 12000
        private val TAG: String = AmazonIAPManager::class.java.simpleName
        private const val KEY_HISTORY = "history"

        /**
         * The second null check inside synchronized stops two threads from both building an
         * instance and registering it. The instance is published only after init has run, because
         * instance is assigned last in the apply block. Once an instance exists, the app passed on
         * later calls is not used.
         */
        fun getInstance(app: Application): AmazonIAPManager =
            instance ?: synchronized(this) {
                instance ?: AmazonIAPManager(app).apply {
                    this.init(app)
                    instance = this
                }
            }
    }

    private var initialized = false
    private var productData: List<IAPProductInfo>? = null
    /**
     * A non-null request id means that request is in flight. Callbacks set these ids to null, and
     * the suspend methods wait for that.
     */
    private var productDataRequestId: RequestId? = null
    private var purchaseResponseRequestId: RequestId? = null
    private var purchaseResult: PurchaseResult? = null
    private var purchaseUpdateRequestId: RequestId? = null
    /**
     * Set to true by ON_DESTROY and back to false by ON_CREATE. While it is true, the listener
     * callbacks ignore response data.
     */
    var shouldCancel = false
    private var userData: UserData? = null
    private var userdataRequestId: RequestId? = null
    override val storeName = "AmazonApps"
    /**
     * Copied into the PurchaseData built from purchase responses. Purchase updates get an empty
     * string instead.
     */
    var devPayload = ""
    /**
     * Collects receipts across every page of a purchase-updates query until the service reports no
     * more pages.
     */
    private var purchaseUpdates = mutableListOf<PurchaseData>()

    private fun init(context: Context) {
        if (!initialized) {
            // The listener is registered before getUserData so that the user-data response is
            // delivered to this object.
            PurchasingService.registerListener(context, this)
            userdataRequestId = PurchasingService.getUserData()
            if (!storeBus.isRegistered(this)) storeBus.register(this)
        }
    }

    private fun onCreate() {
        logDebug(TAG, "onCreate()")
        shouldCancel = false
    }

    /**
     * Clearing the ids ends any suspend method that is still polling. getProductInfo then returns
     * an empty list, getPurchaseUpdates returns the fresh empty list, and requestPurchase returns
     * a TIMED_OUT failure.
     */
    private fun onDestroy() {
        logDebug(TAG, "onDestroy()")
        shouldCancel = true
        productData = null
        purchaseUpdates = mutableListOf()
        purchaseResult = null
        userdataRequestId = null
        purchaseUpdateRequestId = null
        productDataRequestId = null
        purchaseResponseRequestId = null
    }

    private fun onPause() {
        logDebug(TAG, "onPause()")
    }

    private fun onResume() {
        logDebug(TAG, "onResume()")
        // User data is requested only when it is neither cached nor already pending.
        if (userData == null && userdataRequestId == null) {
            userdataRequestId = PurchasingService.getUserData()
        }
        // purchaseUpdates is not reset here, so receipts from this query are appended to whatever
        // the list already holds.
        if (purchaseUpdateRequestId == null) purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false)
    }

    /**
     * Receipts flagged as canceled map to CANCELED, and every other receipt maps to PURCHASED.
     */
    private fun receiptState(p: Receipt) = if (p.isCanceled) PurchaseState.CANCELED else PurchaseState.PURCHASED

    override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
        // Amazon is told FULFILLED on success and UNAVAILABLE otherwise.
        if (success) PurchasingService.notifyFulfillment(purchaseData.orderId, FulfillmentResult.FULFILLED)
        else PurchasingService.notifyFulfillment(purchaseData.orderId, FulfillmentResult.UNAVAILABLE)
    }

    override suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo> {
        // If a product request is already pending, the call waits on that request instead of
        // starting a second one. Starting a new request clears productData so an old list is not
        // returned.
        if (productDataRequestId == null) {
            productData = null
            productDataRequestId = PurchasingService.getProductData(skus.toSet())
        }

        val startTime = System.currentTimeMillis()
        while (productDataRequestId != null && productData == null) {
            delay(30)
            // For example, with a start time of 1000 the loop gives up once the clock passes
            // 13000. It then clears the id so that the next call starts a fresh request.
            if (System.currentTimeMillis() > startTime + TIMEOUT) {
                productDataRequestId = null
                logWarning(TAG, "Timed out while fetching ProductInfo")
                return emptyList()
            }
        }
        productDataRequestId = null
        // productData stays null when the callback arrived while shouldCancel was set, so the
        // caller gets an empty list.
        return productData ?: emptyList()
    }

    override suspend fun getPurchaseUpdates(): List<PurchaseData> {
        if (purchaseUpdateRequestId == null) {
            purchaseUpdates = mutableListOf()
            purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false)
        }
        val startTime = System.currentTimeMillis()
        // Only the id is watched, because the callback keeps the id non-null while more pages are
        // being fetched.
        while (purchaseUpdateRequestId != null) {
            delay(30)
            if (System.currentTimeMillis() > startTime + TIMEOUT) {
                purchaseUpdateRequestId = null
                logWarning(TAG, "Failed to fetch Purchase Update Request. Request timed out....")
                return emptyList()
            }
        }
        purchaseUpdateRequestId = null
        // Returns the shared list object itself rather than a copy made here.
        return purchaseUpdates
    }

    override val isIapEnabled = true

    @Subscribe
    fun onLifecycleEvent(event: LifeCycleEvent) {
        when (event.state) {
            LifeCycleState.ON_CREATE -> onCreate()
            LifeCycleState.ON_PAUSE -> onPause()
            LifeCycleState.ON_RESUME -> onResume()
            LifeCycleState.ON_DESTROY -> onDestroy()
            else -> Unit
        }
    }

    override fun onProductDataResponse(response: ProductDataResponse) {
        if (!shouldCancel && productDataRequestId != null) {
            productData = response.productData.values.map {
                IAPProductInfo(
                    it.sku,
                    it.description,
                    parseAmazonPrice(userData?.market ?: "", it.price),
                    it.title,
                    it.smallIconUrl
                )
            }
        }
        // Cleared even when the response was ignored, so the waiting loop in getProductInfo still
        // ends.
        productDataRequestId = null
    }

    override fun onPurchaseResponse(response: PurchaseResponse) {
        if (!shouldCancel && purchaseResponseRequestId != null) {
            // SUCCESSFUL and ALREADY_PURCHASED build identical PurchaseData and differ only in
            // their response code. The other statuses map to PurchaseFailed with a fixed message.
            purchaseResult = when (response.requestStatus) {
                PurchaseResponse.RequestStatus.SUCCESSFUL -> PurchaseSuccess(
                    PurchaseResponseCodes.SUCCESS,
                    storeName,
                    PurchaseData(
                        response.receipt.receiptId,
                        response.receipt.sku,
                        response.receipt.purchaseDate.time,
                        "",
                        receiptState(response.receipt),
                        response.receipt.sku,
                        devPayload,
                        response.receipt.toJSON().toString(2),
                        AmazonPayload(response.receipt.receiptId, userData?.userId.orEmpty(), PurchasingService.IS_SANDBOX_MODE),
                        false
                    )
                )

                PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> PurchaseSuccess(
                    PurchaseResponseCodes.ALREADY_OWNED,
                    storeName,
                    PurchaseData(
                        response.receipt.receiptId,
                        response.receipt.sku,
                        response.receipt.purchaseDate.time,
                        "",
                        receiptState(response.receipt),
                        response.receipt.sku,
                        devPayload,
                        response.receipt.toJSON().toString(2),
                        AmazonPayload(response.receipt.receiptId, userData?.userId.orEmpty(), PurchasingService.IS_SANDBOX_MODE),
                        false
                    )
                )

                PurchaseResponse.RequestStatus.FAILED -> PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Failed")
                PurchaseResponse.RequestStatus.INVALID_SKU -> PurchaseFailed(PurchaseResponseCodes.INVALID_PURCHASE, storeName, "Invalid Purchase")
                PurchaseResponse.RequestStatus.NOT_SUPPORTED -> PurchaseFailed(PurchaseResponseCodes.INVALID_PURCHASE, storeName, "Not Supported")
                else -> PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Unknown reason")
            }
        }
        // Cleared unconditionally, because requestPurchase has no timeout and waits only for this
        // id to become null.
        purchaseResponseRequestId = null
    }

    override fun onPurchaseUpdatesResponse(response: PurchaseUpdatesResponse) {
        if (!shouldCancel && purchaseUpdateRequestId != null) {
            when (response.requestStatus) {
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL -> {
                    // Canceled receipts are filtered out first, so receiptState yields PURCHASED
                    // for every receipt kept here.
                    purchaseUpdates.addAll(response.receipts
                        .filter { !it.isCanceled }
                        .map {
                            PurchaseData(
                                it.receiptId,
                                it.sku,
                                it.purchaseDate.time,
                                "",
                                receiptState(it),
                                it.sku,
                                "",
                                it.toJSON().toString(2),
                                AmazonPayload(it.receiptId, userData?.userId.orEmpty(), PurchasingService.IS_SANDBOX_MODE),
                                true
                            )
                        })
                    // For another page, a new request id is stored and the method returns early,
                    // so getPurchaseUpdates keeps waiting. With two pages, for example, both pages
                    // are appended before the id is cleared.
                    if (response.hasMore()) {
                        purchaseUpdateRequestId = PurchasingService.getPurchaseUpdates(false)
                        return
                    }
                }
                else -> Unit
            }
            // A non-successful status also ends the wait. The caller then receives whatever
            // receipts were collected before it.
            purchaseUpdateRequestId = null
        }
    }

    override fun onUserDataResponse(response: UserDataResponse) {
        logDebug(TAG, "onUserDataResponse($response)")
        if (!shouldCancel && userdataRequestId != null) {
            logDebug(TAG, "onUserDataResponse() -> market: ${response.userData.marketplace}, id: ${response.userData.userId}")
            // The marketplace is used for price parsing and the user id is put into each
            // AmazonPayload. userdataRequestId is left unchanged here.
            userData = UserData(response.userData.marketplace, response.userData.userId)
        }
    }

    override suspend fun requestPurchase(sku: String, activity: Activity): PurchaseResult {
        if (purchaseResponseRequestId == null) {
            purchaseResult = null
            purchaseResponseRequestId = PurchasingService.purchase(sku)
        }
        // There is no time limit on this wait. It ends only when onPurchaseResponse or onDestroy
        // clears the id.
        while (purchaseResponseRequestId != null) {
            delay(30)
        }
        // A null result means the id was cleared without a usable response, for example after
        // onDestroy or a response that arrived while shouldCancel was set.
        return purchaseResult ?: PurchaseFailed(PurchaseResponseCodes.TIMED_OUT, storeName, "PurchaseResult was null...")
    }

    internal suspend fun waitForUserDataInit() {
        if (userData == null && userdataRequestId == null) userdataRequestId = PurchasingService.getUserData()

        val startTime = System.currentTimeMillis()
        // Nothing is pending, which happens when userData is already cached, so there is nothing
        // to wait for.
        if (userdataRequestId == null) {
            userdataRequestId = null
            return
        }
        delay(30)
        while (true) {
            // On timeout the id is cleared, and the check on the next line then breaks the loop.
            if (System.currentTimeMillis() > startTime + TIMEOUT) {
                userdataRequestId = null
                logWarning(TAG, "Failed to fetch UserData. Request timed out....")
            }
            if (userdataRequestId == null) break
            delay(30)
        }
        userdataRequestId = null
    }
}
