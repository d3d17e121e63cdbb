/*
 * Shows a full-screen purchase result overlay inside the activity's content frame, with loading,
 * success and error containers, of which only one is visible at a time. Each present method builds
 * the view on first use, then records the new state and switches the container visibility. A tap
 * on the overlay or a released back key does nothing while loading. After success it closes the
 * shop through storeBus, and after failure it only removes the overlay. The success button also
 * closes the shop. Removal resets the flags and the state, so the next present call inflates a
 * fresh view.
 */
package com.renratia.lifeshop.shop.dialogs

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.ShopShouldCloseEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.shop.views.ScaleableButton
import com.renratia.lifeshop.utils.logDebug

import java.util.concurrent.atomic.AtomicBoolean

class LifePurchaseResultDialog(val activity: Activity?) {

    companion object {
        val TAG = LifePurchaseResultDialog::class.java.simpleName
    }

    /**
     * Lets only one dismissing tap or back press through at a time; it is restored while loading
     * and reset on destroy.
     */
    private val canAcceptClicks = AtomicBoolean(true)
    /**
     * Decides both which container is visible and what a tap or back press does.
     */
    private var currentState: PurchaseState = PurchaseState.LOADING
    private lateinit var root: FrameLayout
    private lateinit var loadContainer: ViewGroup
    private lateinit var successContainer: ViewGroup
    private lateinit var errorContainer: ViewGroup
    /**
     * True while a view exists; the present methods build the view only when this is false.
     */
    private val isInitiated = AtomicBoolean(false)

    fun hide() {
        destroy()
    }

    fun presentLoadMessage() {
        if (!isInitiated.getAndSet(true)) {
            createView()
        }
        // On the first call, the new view already shows loading and currentState is LOADING, so
        // this returns before touching any visibility.
        if (currentState == PurchaseState.LOADING) return
        currentState = PurchaseState.LOADING
        loadContainer.visibility = View.VISIBLE
        successContainer.visibility = View.GONE
        errorContainer.visibility = View.GONE
        invalidateContainers()
    }

    fun presentSuccessMessage() {
        if (!isInitiated.getAndSet(true)) {
            createView()
        }
        if (currentState == PurchaseState.SUCCESS) return
        currentState = PurchaseState.SUCCESS
        loadContainer.visibility = View.GONE
        successContainer.visibility = View.VISIBLE
        errorContainer.visibility = View.GONE
        invalidateContainers()
    }

    fun presentErrorMessage() {
        if (!isInitiated.getAndSet(true)) {
            createView()
        }
        if (currentState == PurchaseState.FAILED) return
        currentState = PurchaseState.FAILED
        loadContainer.visibility = View.GONE
        successContainer.visibility = View.GONE
        errorContainer.visibility = View.VISIBLE
        invalidateContainers()
    }

    /**
     * Asks all three containers to redraw and lay out again after a visibility change.
     */
    private fun invalidateContainers() {
        loadContainer.invalidate()
        loadContainer.requestLayout()
        successContainer.invalidate()
        successContainer.requestLayout()
        errorContainer.invalidate()
        errorContainer.requestLayout()
    }

    /**
     * Posts ShopShouldCloseEvent(true) to subscribers of storeBus, then removes this overlay.
     */
    private fun closeShop() {
        logDebug(TAG, "closeShop()")
        storeBus.post(ShopShouldCloseEvent(true))
        destroy()
    }

    private fun createView() {
        val contentFrameLayout: FrameLayout? = activity?.findViewById(android.R.id.content)
        // Inflating without attaching lets the content frame supply layout params; the view is
        // added only at the end of this method, after its listeners are set.
        root =
            activity?.layoutInflater?.inflate(
                R.layout.purchase_success_dialog,
                contentFrameLayout,
                false
            ) as FrameLayout
        loadContainer = root.findViewById(R.id.dialog_purchase_loading_container)
        successContainer = root.findViewById(R.id.dialog_purchase_success_container)
        errorContainer = root.findViewById(R.id.dialog_purchase_error_container)

        // Starts in the loading layout, matching the LOADING value that currentState holds after
        // construction or destroy.
        loadContainer.visibility = View.VISIBLE
        successContainer.visibility = View.GONE
        errorContainer.visibility = View.GONE
        val overlay = root.findViewById<View>(R.id.dialog_overlay)
        // After success or failure the flag stays false until destroy resets it, so a second tap
        // while the overlay is being removed does nothing.
        overlay.setOnClickListener { view ->
            if (canAcceptClicks.getAndSet(false)) {
                when (currentState) {
                    PurchaseState.LOADING -> {
                        logDebug(TAG, "overlay clicked")
                        // Still loading: keep accepting clicks for the result state
                        canAcceptClicks.set(true)
                    }
                    PurchaseState.SUCCESS -> closeShop()
                    PurchaseState.FAILED -> destroy()
                }
            }
        }
        // The overlay must hold focus to receive the back key in its key listener.
        overlay.isFocusableInTouchMode = true
        overlay.requestFocus()
        overlay.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    if (canAcceptClicks.getAndSet(false)) {
                        when (currentState) {
                            PurchaseState.LOADING -> {
                                logDebug(TAG, "ignoring back button")
                                // Still loading: keep accepting clicks for the result state
                                canAcceptClicks.set(true)
                            }
                            PurchaseState.SUCCESS -> closeShop()
                            PurchaseState.FAILED -> destroy()
                        }
                    }
                }
                // Both the down and up events of the back key are consumed, so the activity's own
                // back handling does not run while the overlay has focus; only the up event acts.
                true
            } else {
                false
            }
        }
        // This listener closes the shop without checking canAcceptClicks.
        root.findViewById<ScaleableButton>(R.id.dialog_purchase_success_button)
            .setOnClickListener {
                closeShop()
            }

        isInitiated.set(true)

        contentFrameLayout?.addView(root)
    }

    /**
     * Because root is lateinit, calling hide before any present call throws; the overlay listeners
     * are cleared before the view is removed from the content frame.
     */
    private fun destroy() {
        root.findViewById<View>(R.id.dialog_overlay)?.also {
            it.setOnClickListener(null)
            it.setOnKeyListener(null)
        }

        activity
            ?.findViewById<FrameLayout?>(android.R.id.content)
            ?.removeView(root)
        // A later present builds the view again, loading and accepting clicks.
        isInitiated.set(false)
        canAcceptClicks.set(true)
        currentState = PurchaseState.LOADING
    }
}
