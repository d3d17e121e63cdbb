/*
 * Groups registration, device id and token calls in one singleton. register acts only on Google
 * Play and Kindle builds. The token methods keep nothing: setToken only logs, and getToken returns
 * an empty string.
 */
package com.renratia.life.world

import android.content.Context
import celb.utils.MLog
import com.renratia.TocaConfiguration

object WorldNativeBridge {
    val TAG: String = WorldNativeBridge::class.java.simpleName
    private val scope = StandaloneCoroutineScope()


    fun register(context: Context) {
        if(TocaConfiguration.platform == TocaConfiguration.Platform.GooglePlay ||
            TocaConfiguration.platform == TocaConfiguration.Platform.Kindle
        ) {
            registerWithPackagename(context, context.packageName)
        }
    }

    fun registerWithPackagename(context: Context, bundleId: String) {

        // Only reads the registration flag; no request is sent
        context.getLifePrefs().getBoolean(LIFE_SERVER_HAS_REGISTERED, false)
    }

    fun getDeviceId(context: Context)=obscureDeviceId(context)

    fun setToken(token:String?, context: Context?) {
        // The token is masked as *** so its value never reaches the log; the log shows only
        // whether it was null.
        MLog.info(TAG, "setToken(" + (if (token != null) "***" else "null") + ")")
    }

    suspend fun getToken(context: Context?):String {
        return ""
    }

    // The providers' authorities are "<package>.LifeContentProvider".
    val CONTENT_PROVIDER_NAME =  "LifeContentProvider"
}
