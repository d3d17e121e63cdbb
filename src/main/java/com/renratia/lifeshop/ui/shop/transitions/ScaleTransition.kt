/*
 * Animates a full-size copy of a bitmap while a transition runs, growing it from a smaller centred
 * scale up to the size of the scene's first child. createAnimator builds a fresh ImageView holding
 * the bitmap and inserts it behind the other children of that first child, or of a ScrollView's
 * content. It then works out start and end bounds and returns one AnimatorSet that moves and
 * scales the image together. The image is kept in bgView between calls, so a later target replaces
 * it, and a listener added in init removes it when the transition ends. The appear and disappear
 * hooks only log and defer to Visibility.
 */
package com.renratia.lifeshop.ui.shop.transitions

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams as LP
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.Transition
import androidx.transition.TransitionValues
import androidx.transition.Visibility

/**
 * ratio is the factor applied to the end bounds to get the start bounds, so with no rounding it is
 * also the starting scale of the image.
 */
class ScaleTransition(val bm: Bitmap?, var type: Type = Type.EXIT, var ratio: Float = 0.8f) :
    Visibility() {
    /** Whether the transition shows (ENTER) or hides (EXIT) its view. */
    enum class Type { ENTER, EXIT }

    /**
     * The image currently added to the scene; it is set in createAnimator and cleared by the end
     * listener.
     */
    var bgView: ImageView? = null
    /**
     * Id generated for the latest image, -1 until createAnimator adds one.
     */
    var viewId = -1

    /**
     * Delegates so Visibility still records the visibility and parent it compares between scenes.
     */
    override fun captureEndValues(transitionValues: TransitionValues) {
        super.captureEndValues(transitionValues)
    }

    override fun captureStartValues(transitionValues: TransitionValues) {
        super.captureStartValues(transitionValues)
    }

    override fun createAnimator(
        sceneRoot: ViewGroup, startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        // Without a bitmap there is nothing to show, so no animator is made for this target.
        if (bm == null) return null

        // Only the scene root's first child is used as the host; if it is not a ViewGroup the
        // transition gives up for this target.
        val firstChild = sceneRoot.getChildAt(0)
        if (firstChild !is ViewGroup) {
            Log.w(TAG, "First child is not Viewgroup. Aborting....")
            return null
        }
        var root: ViewGroup = firstChild

        // An image added for an earlier target of this transition is replaced, so the one left is
        // removed at the end.
        bgView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        bgView = ImageView(root.context)
        // Layout params match the host type so the image fills it: MATCH_PARENT in both
        // directions, and for a ConstraintLayout all four edges tied to id 0, the parent id.
        val lp = when (root) {
            is FrameLayout ->
                FrameLayout.LayoutParams(LP.MATCH_PARENT, LP.MATCH_PARENT)
            is ConstraintLayout -> ConstraintLayout.LayoutParams(
                LP.MATCH_PARENT, LP.MATCH_PARENT
            ).apply {
                topToTop = 0
                leftToLeft = 0
                rightToRight = 0
                bottomToBottom = 0
            }
            else -> ViewGroup.LayoutParams(LP.MATCH_PARENT, LP.MATCH_PARENT)
        }
        bgView?.layoutParams = lp
        bgView?.setImageBitmap(bm)
        bgView?.requestLayout()
        bgView?.id = View.generateViewId()
        viewId = bgView!!.id

        // A ScrollView may hold only one direct child, so the image goes into its content view
        // instead.
        if (root is ScrollView) {
            root = root.getChildAt(0) as ViewGroup
        }
        // Index 0 puts the image first in drawing order, behind every other child.
        root.addView(bgView, 0, lp)

        var endBounds = Rect()
        val globalOffset = Point()
        // Bounds come from the first child itself, not from any ScrollView content, and are made
        // relative to it, where the image sits.
        firstChild.getGlobalVisibleRect(endBounds, globalOffset)
        endBounds.offset(-globalOffset.x, -globalOffset.y)
        // Example: end bounds (0,0,1080,1920) with ratio 0.8 give start bounds (0,0,864,1536).
        var startBounds = Rect(
            (endBounds.left * ratio).toInt(),
            (endBounds.top * ratio).toInt(),
            (endBounds.right * ratio).toInt(),
            (endBounds.bottom * ratio).toInt()
        )

        Log.i(
            TAG,
            "After finding global visible rect. Startbounds: ${startBounds}, Endbounds: ${endBounds}, global offset: $globalOffset"
        )

        var startScale: Float
        // The start bounds are widened or heightened to the end bounds' aspect ratio, which only
        // changes them when integer rounding made the ratios differ. In the example both ratios
        // are 0.5625, so the else branch gives startScale 864/1080 = 0.8, startHeight 1536 and a
        // delta of 0.
        if ((endBounds.width().toFloat() / endBounds.height() > startBounds.width().toFloat() / startBounds.height())
        ) {
            // Extend start bounds horizontally
            startScale = startBounds.height().toFloat() / endBounds.height()
            val startWidth: Float = endBounds.width() * startScale
            val deltaWidth: Float = (startWidth - startBounds.width()) / 2
            startBounds.left -= deltaWidth.toInt()
            startBounds.right += deltaWidth.toInt()
        } else {
            // Extend start bounds vertically
            startScale = startBounds.width().toFloat() / endBounds.width()
            val startHeight: Float = endBounds.height() * startScale
            val deltaHeight: Float = (startHeight - startBounds.height()) / 2
            startBounds.top -= deltaHeight.toInt()
            startBounds.bottom += deltaHeight.toInt()
        }

        // Scaling about the end centre, (540,960) in the example, keeps the shrunken image centred
        // on the host.
        bgView?.pivotX = endBounds.exactCenterX()
        bgView?.pivotY = endBounds.exactCenterY()
        Log.i(
            TAG,
            "Start bounds: ${printRect(startBounds)}, End bounds: ${printRect(endBounds)}, Global Offset: $globalOffset, Start scale: $startScale, Pivot x: ${bgView?.pivotX}, ${bgView?.pivotY}"
        )

        // All four animators start together: X and Y move from the start corner to the end corner
        // (both 0 to 0 in the example) while both scales grow from startScale to 1.
        return AnimatorSet().apply {
            play(
                ObjectAnimator.ofFloat(bgView, View.X, startBounds.left.toFloat(), endBounds.left.toFloat())
            ).with(
                ObjectAnimator.ofFloat(bgView, View.Y, startBounds.top.toFloat(), endBounds.top.toFloat())
            ).with(
                ObjectAnimator.ofFloat(bgView, View.SCALE_X, startScale, 1f)
            ).with(
                ObjectAnimator.ofFloat(bgView, View.SCALE_Y, startScale, 1f)
            )
        }
    }

    /**
     * Each appear and disappear override logs its arguments and returns whatever Visibility
     * produces.
     */
    override fun onAppear(
        sceneRoot: ViewGroup?, view: View?, startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        Log.i(TAG, "onAppear(${sceneRoot?.id}, startVals, endVals)")
        return super.onAppear(sceneRoot, view, startValues, endValues)
    }

    override fun onAppear(
        sceneRoot: ViewGroup?, startValues: TransitionValues?, startVisibility: Int,
        endValues: TransitionValues?, endVisibility: Int
    ): Animator? {
        Log.i(TAG, "onAppear(${sceneRoot?.id}, startVals, $startVisibility, endVals, $endVisibility)")
        return super.onAppear(sceneRoot, startValues, startVisibility, endValues, endVisibility)
    }

    override fun onDisappear(
        sceneRoot: ViewGroup?, view: View?, startValues: TransitionValues?,
        endValues: TransitionValues?
    ): Animator? {
        Log.i(TAG, "onDisappear(${sceneRoot?.id}, startVals, endVals)")
        return super.onDisappear(sceneRoot, view, startValues, endValues)
    }

    override fun onDisappear(
        sceneRoot: ViewGroup?, startValues: TransitionValues?, startVisibility: Int,
        endValues: TransitionValues?, endVisibility: Int
    ): Animator? {
        Log.i(
            TAG,
            "onDisappear(${sceneRoot?.id}, startVals, $startVisibility, endVals, $endVisibility)"
        )
        return super.onDisappear(sceneRoot, startValues, startVisibility, endValues, endVisibility)
    }

    /**
     * Formats a rectangle's four edges for the log lines above.
     */
    fun printRect(rect: Rect): String {
        return "Rect: l=${rect.left}, t=${rect.top}, r=${rect.right}, b=${rect.bottom}"
    }

    init {
        addListener(object : Transition.TransitionListener {
            override fun onTransitionCancel(transition: Transition) {
            }

            // Fires once the whole transition finishes, so the image stays on screen for the full
            // animation; clearing bgView lets the next createAnimator start without one.
            override fun onTransitionEnd(transition: Transition) {
                // Remove the temporary background image once the transition is done
                bgView?.let {
                    (it.parent as ViewGroup).removeView(it)
                    bgView = null
                }
            }

            override fun onTransitionPause(transition: Transition) {
            }

            override fun onTransitionResume(transition: Transition) {
            }

            override fun onTransitionStart(transition: Transition) {
            }
        })
    }

    companion object {
        /**
         * Key string for a transition value; only this class can reassign it.
         */
        var PROPNAME_TRANSITION_SCALE = "renratia:scaletransition:scale"
            private set
        /**
         * Log tag, the class's simple name.
         */
        val TAG = ScaleTransition::class.java.simpleName
    }
}
