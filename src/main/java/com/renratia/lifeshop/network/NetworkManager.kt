/*
 * Reports whether the device has a usable network connection through one shared NetworkManager.
 * getInstance creates it lazily with double-checked locking, and isConnected reads the active
 * network from ConnectivityManager.
 */
package com.renratia.lifeshop.network

import android.content.Context
import android.net.ConnectivityManager
import com.renratia.lifeshop.utils.logDebug

/**
 * This is a class that helps check the network connection state.
 */
class NetworkManager {

    companion object {
        private val TAG: String = NetworkManager::class.java.simpleName

        /**
         * Volatile, so a caller that skips the lock still sees a fully built instance.
         */
        @Volatile
        private var instance: NetworkManager? = null

        fun getInstance() =
            instance ?:
            synchronized(this) {
                instance ?: NetworkManager()
                        .also { instance = it }
            }
    }

    fun isConnected(context: Context): ConnectionResult {
        logDebug(TAG, "isServerReachable()")
        // Check if we're even connected.
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connManager.activeNetworkInfo
        // No active network gives NoInternet; a network that is still connecting already counts as
        // connected.
        if (netInfo == null || !netInfo.isConnectedOrConnecting) {
            logDebug(TAG, "isServerReachable() -> Not connected, returning no internet")
            return ConnectionResult.NoInternet
        }
        return ConnectionResult.Success
    }
}
