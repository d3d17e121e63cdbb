package com.renratia.lifeshop.shop

import com.renratia.lifeshop.events.ShopShouldCloseEvent
import com.renratia.lifeshop.events.storeBus

/** Told when a dialog shown through LifeDialogManager closes. */
interface LifeDialogListener {
    fun onLifeDialogClosed()
}

/** Closes the shop when its dialog closes: the shop can't go on after these errors. */
abstract class ShopClosingDialogListener : LifeDialogListener {
    override fun onLifeDialogClosed() {
        storeBus.post(ShopShouldCloseEvent(false))
    }
}

/** The life server could not be reached. */
class ServerDownListener : ShopClosingDialogListener()

/** The device is offline. */
class NoInternetListener : ShopClosingDialogListener()

/** The store is locked, or has nothing to show. */
class StoreUnavailableListener : ShopClosingDialogListener()

/** The store's map is empty. */
class EmptyStoreListener : ShopClosingDialogListener()
