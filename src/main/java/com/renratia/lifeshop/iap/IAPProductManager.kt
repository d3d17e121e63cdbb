package com.renratia.lifeshop.iap

import android.app.Application
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getCurrentPlatform

/**
 * Any platform other than Google or Amazon gets the mock manager.
 */
fun getIAPManager(app: Application): IAPProductManager =
    when (app.applicationContext.getCurrentPlatform()) {
        Platform.GOOGLE -> GoogleIAPManager.getInstance(app)
        Platform.AMAZON -> AmazonIAPManager.getInstance(app)
        else -> MockIAPManager.getInstance(app)
    }
