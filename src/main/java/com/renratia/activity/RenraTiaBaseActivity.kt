package com.renratia.activity

import android.app.Activity
import com.unity3d.player.UnityPlayer

/**
 * Base of the game screen: a plain Activity that holds the Unity player the subclass creates.
 */
abstract class RenraTiaBaseActivity : Activity() {
    protected lateinit var mUnityPlayer: UnityPlayer
}
