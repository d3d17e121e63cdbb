package com.renratia.lifeshop.shop.dialogs

import android.app.Activity
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.UpdateStandaloneInfo
import com.renratia.lifeshop.shop.LifeDialogListener

/**
 * Asks the player to update this app (the shop needs a newer version): the update dialog of a
 * standalone app, for this app itself, behind the parental lock to its store page. The listener
 * hears it close.
 */
class LifeUpdateWorldDialog(private val activity: Activity, private val listener: LifeDialogListener? = null) {
    fun show() {
        LifeUpdateStandaloneDialog(activity, UpdateStandaloneInfo(activity.packageName,
            activity.getString(R.string.app_name), R.drawable.update_small_icon, R.drawable.app_update_world),
            listener = listener).show()
    }
}

/** The update dialog shown when a pack needs a newer version of this app to be bought. */
typealias LifeUpdateWorldToPurchaseDialog = LifeUpdateWorldDialog
