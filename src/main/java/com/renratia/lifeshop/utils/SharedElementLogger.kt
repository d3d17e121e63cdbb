/*
 * Shared-element callback that logs each transition hook under the given tag, then calls the
 * default SharedElementCallback implementation so transition behavior stays the same. Every
 * message goes through logDebug, which is empty, so nothing is printed; only the null assertion in
 * onCaptureSharedElementSnapshot can change behavior.
 */
package com.renratia.lifeshop.utils

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Parcelable
import android.view.View

import androidx.core.app.SharedElementCallback
import androidx.core.view.ViewCompat

class SharedElementLogger(val tag: String) : SharedElementCallback() {
    override fun onSharedElementsArrived(
        sharedElementNames: MutableList<String>?,
        sharedElements: MutableList<View>?,
        listener: OnSharedElementsReadyListener?
    ) {
        logDebug(tag, "SharedElementCallback.onSharedElementsArrived() -> Shared Element Names: $sharedElementNames")
        // The default implementation notifies the listener; skipping this call would leave the
        // transition waiting for its shared elements.
        super.onSharedElementsArrived(sharedElementNames, sharedElements, listener)
    }

    /**
     * Start and end both read the element count through a safe call, so a null list logs as null
     * instead of failing.
     */
    override fun onSharedElementEnd(
        sharedElementNames: MutableList<String>?,
        sharedElements: MutableList<View>?,
        sharedElementSnapshots: MutableList<View>?
    ) {
        logDebug(tag, "SharedElementCallback.onSharedElementEnd() -> Shared Element Names: $sharedElementNames, Shared element count: ${sharedElements?.size}")
        super.onSharedElementEnd(sharedElementNames, sharedElements, sharedElementSnapshots)
    }

    override fun onSharedElementStart(
        sharedElementNames: MutableList<String>?,
        sharedElements: MutableList<View>?,
        sharedElementSnapshots: MutableList<View>?
    ) {
        logDebug(tag, "SharedElementCallback.onSharedElementStart() -> names: $sharedElementNames, count: ${sharedElements?.size}")
        super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots)
    }

    override fun onCaptureSharedElementSnapshot(
        sharedElement: View?,
        viewToGlobalMatrix: Matrix?,
        screenBounds: RectF?
    ): Parcelable {
        // The !! throws NullPointerException if a null view is passed, before any snapshot is
        // captured.
        logDebug(tag, "SharedElementCallback.onCaptureSharedElementSnapshot(${ViewCompat.getTransitionName(sharedElement!!)})")
        return super.onCaptureSharedElementSnapshot(sharedElement, viewToGlobalMatrix, screenBounds)
    }

    override fun onCreateSnapshotView(context: Context?, snapshot: Parcelable?): View {
        logDebug(tag, "SharedElementCallback.onCreateSnapshotView()")
        return super.onCreateSnapshotView(context, snapshot)
    }

    override fun onMapSharedElements(
        names: MutableList<String>?,
        sharedElements: MutableMap<String, View>?
    ) {
        // Logs how many views are mapped, not their names, next to the full requested name list.
        logDebug(tag, "SharedElementCallback.onMapSharedElements(} -> Names: $names, element keys: ${sharedElements?.keys?.size}")
        super.onMapSharedElements(names, sharedElements)
    }

    /**
     * Rejected views are only counted here; super handles them by default.
     */
    override fun onRejectSharedElements(rejectedSharedElements: MutableList<View>?) {
        logDebug(tag, "SharedElementCallback.onRejectSharedElements() -> ${rejectedSharedElements?.size}")
        super.onRejectSharedElements(rejectedSharedElements)
    }

}
