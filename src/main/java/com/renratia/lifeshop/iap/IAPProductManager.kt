/*
 * Declares what a store manager offers and picks one for the running platform. Google gets
 * GoogleIAPManager, Amazon gets AmazonIAPManager, and any other platform gets MockIAPManager, each
 * obtained through its getInstance with the application.
 */
package com.renratia.lifeshop.iap

import android.app.Activity
import android.app.Application
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentPlatform

/**
 * A store: its products' details, purchases, and the purchases it holds for this player.
 */
interface IAPProductManager {
    val storeName: String
    val isIapEnabled: Boolean
    suspend fun getProductInfo(skus: List<String>): List<IAPProductInfo>
    suspend fun requestPurchase(sku: String, activity: Activity): PurchaseResult
    suspend fun getPurchaseUpdates(): List<PurchaseData>
    suspend fun fulfillPurchase(purchaseData: PurchaseData, success: Boolean)
}

/**
 * On the JVM the extension compiles to a static getIAPManager(Application), the same signature as
 * the function below, so it needs its own name.
 */
@JvmName("iapManagerOf")
fun Application.getIAPManager(): IAPProductManager = getIAPManager(this)

fun getIAPManager(app: Application): IAPProductManager =
    when (app.applicationContext.getCurrentPlatform()) {
        Platform.GOOGLE -> GoogleIAPManager.getInstance(app)
        Platform.AMAZON -> AmazonIAPManager.getInstance(app)
        else -> MockIAPManager.getInstance(app)
    }
