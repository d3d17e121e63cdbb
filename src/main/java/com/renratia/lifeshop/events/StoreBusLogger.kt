/*
 * Forwards EventBus messages to LifeShop's log helpers under an "EventBus" tag, picking the helper
 * by level, or the error helper when a throwable comes along.
 */
package com.renratia.lifeshop.events

import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logError
import com.renratia.lifeshop.utils.logInfo
import com.renratia.lifeshop.utils.logWarning
import java.util.logging.Level
import org.greenrobot.eventbus.Logger

class StoreBusLogger : Logger {
    override fun log(level: Level, msg: String) {
        // SEVERE lands as a warning; levels below INFO, such as FINE, go to debug.
        if ((level == Level.WARNING) or (level == Level.SEVERE)) {
            logWarning("EventBus", msg)
        } else if (level == Level.INFO) {
            logInfo("EventBus", msg)
        } else {
            logDebug("EventBus", msg)
        }
    }

    override fun log(level: Level, msg: String, th: Throwable?) {
        if (th != null) {
            logError("EventBus", msg, th)
        } else {
            log(level, msg)
        }
    }
}
