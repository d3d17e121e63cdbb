package com.renratia.crosspromo

import android.app.Activity
import android.view.View
import com.renratia.Logging

/**
 * A click on the promo tile is taken only when the tile can be clicked (enabled, and not within the
 * click threshold of the last click); like the settings tile, it then disables the tile until the
 * game enables it again.
 */
class PromoTileClickListener(private val promoTile: PromoTile) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!promoTile.canBeClicked()) {
            Logging.log(PromoTile.TAG, "Promo tile click ignored")
            return
        }
        Logging.log(PromoTile.TAG, "Promo tile clicked")
        promoTile.setEnabled(false, view.context as Activity)
    }
}
