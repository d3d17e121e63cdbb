/*
 * Simulates an in-app purchase store. Each request either joins a job already running or starts a
 * GlobalScope coroutine. That job waits a random 10–800 ms, writes a shared result field and
 * clears an AtomicBoolean, while the caller polls the flag through waitForIt. Product info is
 * cached after the first fill, purchases always end as failures, and purchase updates are always
 * empty. The singleton registers on storeBus when created and unregisters on ON_DESTROY.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import android.content.Context
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.utils.logDebug
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.Subscribe

class MockIAPManager(app: Application) : IAPProductManager {

    private var initialized: Boolean = false
    private var productData: List<IAPProductInfo>? = null
    private var purchaseRequestSku: String? = null
    private var purchaseUpdates: List<PurchaseData>? = null

    private var purchaseResult: PurchaseResult? = null

    override val storeName: String
        get() = "Mock"

    /**
     * Each flag is true while its job runs. getAndSet(true) lets only the first concurrent caller
     * start a job; later callers just wait on the same flag.
     */
    private var isGettingProductInfo = AtomicBoolean(false)
    private var isRequestingPurchaseUpdates = AtomicBoolean(false)
    private var isRequestingPurchase = AtomicBoolean(false)

    private fun delayAndPostProductInfo(skus: List<String>) = GlobalScope.async {
        logDebug(TAG, "delayAndPostProductInfo() -> will delay....")
        delay((10..800).random().toLong())
        logDebug(TAG, "delayAndPostProductInfo() -> done waiting, will map some $skus")
        // One random price is shared by every sku and scaled by 1,000,000, so 12 becomes 12000000.
        val price = (9..39).random().toFloat()
        productData = skus.map { IAPProductInfo(it, "", Price((price * 1000000).toLong(), "kr", ""), "") }
        logDebug(TAG, "delayAndPostProductInfo() -> all done, will set isGettingProductInfo to false")
        isGettingProductInfo.set(false)
    }

    private fun delayAndPostPurchaseResult() = GlobalScope.async {
        delay((10..800).random().toLong())
        purchaseResult = PurchaseFailed(PurchaseResponseCodes.FAILED, storeName, "Failed to purchase")
        isRequestingPurchase.set(false)
    }

    private fun delayAndPostPurchaseUpdate() = GlobalScope.async {
        delay((10..800).random().toLong())
        purchaseUpdates = emptyList()
        isRequestingPurchaseUpdates.set(false)
    }

    private fun init(context: Context) {
        // The guard keeps storeBus.register from running twice on the same instance.
        if (initialized) return
        initialized = true
        logDebug(TAG, "Initializing MockIAPManager")
        storeBus.register(this)
    }

    private fun onCreate() {
        logDebug(TAG, "onCreate()")
    }

    private fun onDestroy() {
        // Clearing the flags releases any caller still polling in waitForIt, which then reads
        // whatever result field is set.
        isGettingProductInfo.set(false)
        isRequestingPurchase.set(false)
        isRequestingPurchaseUpdates.set(false)
        storeBus.unregister(this)
    }

    private fun onPause() {
        logDebug(TAG, "onPause()")
    }

    private fun onResume() {
        logDebug(TAG, "onResume()")
    }

    override suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean) {
        logDebug(TAG, "fulfillPurchase($purchaseData, $success)")
    }

    override suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo> {

        logDebug(TAG, "getProductInfo($skus)")

        // Once filled, the cache is returned even when a later call asks for different skus.
        if (productData != null) {
            logDebug(TAG, "getProductInfo() -> productData exists, returning cached data.")
            return productData!!
        }

        if (!isGettingProductInfo.getAndSet(true))
        {
            logDebug(TAG, "getProductInfo() -> will wait for productData to spring to life")
            delayAndPostProductInfo(skus)
        }

        waitForIt(isGettingProductInfo)

        // If the timeout cleared the flag first, productData is still null and an empty list comes
        // back. The job may still fill the cache afterwards.
        return productData ?: emptyList()
    }

    override suspend fun getPurchaseUpdates(): List<PurchaseData> {
        if (!isRequestingPurchaseUpdates.getAndSet(true))
            delayAndPostPurchaseUpdate()

        waitForIt(isRequestingPurchaseUpdates)

        return purchaseUpdates ?: emptyList()
    }

    override val isIapEnabled: Boolean
        get() = TODO("isIapEnabled is not yet implemented")

    @Subscribe
    fun onLifecycleEvent(event: LifeCycleEvent) {
        logDebug(TAG, "onLifecycleEvent($event)")
        when (event.state) {
            LifeCycleState.ON_CREATE -> onCreate()
            LifeCycleState.ON_PAUSE -> onPause()
            LifeCycleState.ON_RESUME -> onResume()
            LifeCycleState.ON_DESTROY -> {
                logDebug(TAG, "onDestroy()")
                onDestroy()
            }
            else -> {
            }
        }
    }

    override suspend fun requestPurchase(sku: String, activity: Activity): PurchaseResult {
        if (!isRequestingPurchase.getAndSet(true))
            delayAndPostPurchaseResult()

        waitForIt(isRequestingPurchase)
        // A null result means waitForIt timed out before the first job finished. After that job
        // completes, the field stays set, so later timed-out calls return the earlier FAILED
        // result.
        return purchaseResult ?: PurchaseFailed(PurchaseResponseCodes.TIMED_OUT, storeName, "Purchase timed out")
    }

    // Polls until the flag is cleared; with shouldTimeout, clears it itself after TIMEOUT ms.
    internal suspend fun waitForIt(flag: AtomicBoolean, shouldTimeout: Boolean = true)
    {
        val startTime = System.currentTimeMillis()
        while(flag.get())
        {
            kotlinx.coroutines.delay(30)

            // With TIMEOUT at 3000 and 30 ms polls, this check runs about 100 times at most. It
            // only fires when the job has not cleared the flag by then.
            if(shouldTimeout && System.currentTimeMillis() > (startTime + TIMEOUT)) {
                flag.set(false)
            }
        }
    }

    companion object {
        private val TAG: String = MockIAPManager::class.java.simpleName
        /**
         * Milliseconds waited by waitForIt before it gives up and clears the flag.
         */
        private var TIMEOUT = 3000

        @Volatile
        private var INSTANCE: MockIAPManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once INSTANCE is set. The
         * second check inside synchronized stops two threads from each creating and registering an
         * instance.
         */
        fun getInstance(app: Application): MockIAPManager =
                INSTANCE ?: synchronized(this) {
                    INSTANCE ?: MockIAPManager(app).also {
                        // init runs before INSTANCE is published, so other threads see an already
                        // registered manager.
                        it.init(app)
                        INSTANCE = it
                    }
                }
    }
}
