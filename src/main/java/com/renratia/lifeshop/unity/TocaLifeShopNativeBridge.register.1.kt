package com.renratia.lifeshop.unity

import com.renratia.lifeshop.utils.logWarning
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.runBlocking

/**
 * **register() - Register a player**
 *
 * Requests a token and registers the player in the cloud.
 * Nothing is registered when the token is empty.
 */
suspend fun register() {
    // runBlocking holds the calling thread until requestToken returns, even though register itself
    // suspends.
    val token = runBlocking { requestToken(UnityPlayer.currentActivity.application) }
    if (token.isEmpty()) {
        logWarning(TocaLifeShopNativeBridge.TAG, "register() -> Cannot register, failed to get valid token. Token was empty.")
        return
    }
    // Reached only with a non-empty token.
    registerInCloud(UnityPlayer.currentActivity.application, null, true)
}
