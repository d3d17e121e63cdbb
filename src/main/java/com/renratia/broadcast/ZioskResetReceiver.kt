package com.renratia.broadcast

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.renratia.Logging
import com.renratia.activity.RenraTiaMainActivity

/**
 * On the Ziosk platform the device broadcasts a reset when a guest session ends: the game is
 * closed and the app starts again from its launcher.
 */
class ZioskResetReceiver : BroadcastReceiver() {
    private var activity: Activity? = null

    fun start(activity: Activity) {
        this.activity = activity
        activity.registerReceiver(this, IntentFilter(ACTION_RESET))
    }

    override fun onReceive(context: Context, intent: Intent) {
        Logging.log(TAG, "onReceive(${intent.action})")
        val current = activity ?: return
        current.unregisterReceiver(this)
        activity = null
        current.startActivity(Intent(current, RenraTiaMainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        current.finish()
    }

    companion object {
        const val ACTION_RESET = "com.ziosk.intent.action.RESET"
        private val TAG = ZioskResetReceiver::class.java.simpleName
    }
}
