package com.renratia.lifeshop.shop.dialogs

/** Told when the redeem result dialog is closed. */
interface OnLifeRedeemDialogListener {
    fun onClosed()
}
