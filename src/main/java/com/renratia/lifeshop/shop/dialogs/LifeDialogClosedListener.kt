package com.renratia.lifeshop.shop.dialogs

/** Told when a LifeDialog has closed. */
interface LifeDialogClosedListener {
    fun onLifeDialogClosed()
}
