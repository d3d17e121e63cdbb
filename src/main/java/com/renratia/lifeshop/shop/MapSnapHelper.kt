/*
 * Snaps a RecyclerView so that each fling moves at most one item from the item nearest the snap
 * point. Only findTargetSnapPosition changes behaviour; the other overrides defer to
 * LinearSnapHelper, whose fling handling asks it for the target.
 */
package com.renratia.lifeshop.shop

import android.view.View
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * A [LinearSnapHelper] that moves at most one item per fling, in the direction of the fling.
 */
class MapSnapHelper : LinearSnapHelper() {

    companion object {
        val TAG: String = MapSnapHelper::class.java.simpleName
    }

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager,
                                              targetView: View): IntArray? {
        return super.calculateDistanceToFinalSnap(layoutManager, targetView)
    }

    override fun calculateScrollDistance(velocityX: Int, velocityY: Int): IntArray {
        return super.calculateScrollDistance(velocityX, velocityY)
    }

    override fun createScroller(layoutManager: RecyclerView.LayoutManager) : RecyclerView.SmoothScroller? {
        return super.createScroller(layoutManager)
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager?) : View? {
        return super.findSnapView(layoutManager)
    }

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager?,
                                        velocityX: Int, velocityY: Int) : Int {
        if (layoutManager == null)
            return RecyclerView.NO_POSITION

        // With no laid-out item near the snap point there is no snap view, and NO_POSITION is
        // returned.
        val snapView = findSnapView(layoutManager)
        if (snapView != null) {
            val pos = layoutManager.getPosition(snapView)
            // Only velocityX sets the direction: negative steps back one, zero or positive steps
            // forward one, so pos 3 with velocityX -500 targets 2.
            val reverseLayout = velocityX < 0
            val moveForward = if (reverseLayout) pos - 1 else pos + 1

            val itemCount = layoutManager.itemCount
            // Clamped to 0 through itemCount - 1: a backward fling from item 0 stays at 0, and a
            // forward fling from the last item stays on it.
            var targetPosition = Math.max(moveForward, 0)
            targetPosition = Math.min(itemCount - 1, targetPosition)
            return targetPosition
        }

        return RecyclerView.NO_POSITION
    }

    override fun onFling(velocityX: Int, velocityY: Int) : Boolean {
        return super.onFling(velocityX, velocityY)
    }

}
