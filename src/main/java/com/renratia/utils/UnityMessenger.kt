package com.renratia.utils

import com.unity3d.player.UnityPlayer

/**
 * Sends a message to a game object's method in Unity.
 */
object UnityMessenger {
    @JvmStatic
    fun sendMessage(gameObject: String, method: String, value: String) {
        UnityPlayer.UnitySendMessage(gameObject, method, value)
    }
}
