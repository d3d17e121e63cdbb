/*
 * A fragment whose view is only a centred spinner. It listens on the store bus only between
 * onStart and onStop, so toggle events posted while it is stopped are missed and its visibility
 * stays as it was.
 */
package com.renratia.lifeshop.shop

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.renratia.lifeshop.events.ToggleLoadDialogEvent
import com.renratia.lifeshop.events.storeBus
import org.greenrobot.eventbus.Subscribe

/**
 * The shop's loading view: a spinner shown while the shop loads, shown and hidden by
 * ToggleLoadDialogEvent.
 */
class LoadFragment : BaseFragment() {
    override fun logtag(): String = TAG

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            addView(ProgressBar(inflater.context), FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }

    override fun onStart() {
        super.onStart()
        // Registered in onStart and unregistered before super.onStop, so each start pairs with one
        // stop and the bus never holds a stopped fragment.
        storeBus.register(this)
    }

    override fun onStop() {
        storeBus.unregister(this)
        super.onStop()
    }

    @Subscribe
    fun onToggleLoadDialog(event: ToggleLoadDialogEvent) {
        // When the fragment has no view, view is null and the event changes nothing.
        view?.visibility = if (event.visible) View.VISIBLE else View.GONE
    }

    companion object {
        private val TAG = LoadFragment::class.java.simpleName

        fun newInstance() = LoadFragment()
    }
}
