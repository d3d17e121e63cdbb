/*
 * Hides a dialog's view and starts its fade-in just before the first draw, then unregisters itself
 * so the work runs only once while that draw still proceeds.
 */
package com.renratia.lifeshop.shop.dialogs

import android.view.View
import android.view.ViewTreeObserver

class LifeDialogCreateViewPreDrawListener(private val view: View, private val viewTreeObserver: ViewTreeObserver, private val dialog: LifeDialog) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        dialog.dialog.alpha = 0f
        dialog.dialog.invalidate()
        dialog.dialog.requestLayout()
        dialog.animateFadeIn()
        // Removing a listener from a dead observer throws, so the captured one is used only while
        // alive, else the view's current observer.
        viewTreeObserver.takeIf { observer -> observer.isAlive }
                ?.removeOnPreDrawListener(this)
                ?: view.viewTreeObserver.removeOnPreDrawListener(this)
        return true
    }
}
