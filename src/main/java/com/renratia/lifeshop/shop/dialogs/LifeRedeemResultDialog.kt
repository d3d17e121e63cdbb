/*
 * Shows a redeem-result overlay inside the activity's content frame. show() guards against a
 * second call, inflates the layout, fills title, icon and button text from info, and wires the
 * button, overlay taps and the back key. With SLIDE_UP, a pre-draw listener measures the viewport,
 * parks the dialog below it and slides it in. close() slides it back down while fading the
 * overlay, and the root is removed from the content frame once that animation ends. Only the
 * button path notifies the listener.
 */
package com.renratia.lifeshop.shop.dialogs

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnticipateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.renratia.lifeshop.R
import com.renratia.lifeshop.extensions.viewportDimensions
import com.renratia.lifeshop.model.UpdateStandaloneInfo
import com.renratia.lifeshop.utils.logDebug

import kotlin.math.min

class LifeRedeemResultDialog(val activity: Activity,
                             val info: UpdateStandaloneInfo,
                             val hasMoreToRedeem : Boolean = false,
                             val animation: AnimationType = AnimationType.SLIDE_UP) {
    /**
     * root and dialog are set in createView, so hide() or close() before show() fails when the
     * slide-down reads them.
     */
    lateinit var root: FrameLayout
    lateinit var dialog: ViewGroup
    lateinit var animatorSet: AnimatorSet
    var isShowing = false
    /**
     * Both stay -1 until the pre-draw listener runs; startY becomes the viewport's y and is the
     * slide-down target, while endY is only logged and checked.
     */
    var startY = -1
    var endY = -1
    private var listener: OnLifeRedeemDialogListener? = null

    fun setListener(listener: OnLifeRedeemDialogListener?) {
        this.listener = listener
    }

    /**
     * AnticipateInterpolator pulls the dialog back slightly before it drops; removal waits for
     * onAnimationEnd so the view stays attached while moving.
     */
    private fun animateSlideDown() {
        val animate = AnimatorSet().apply{
            interpolator = AnticipateInterpolator()
            duration = 500
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    val overlay = root.findViewById<View>(R.id.dialog_overlay)
                    overlay.visibility = View.GONE
                    overlay.requestLayout()
                    destroy()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
        }
        // With one value, each animator runs from the property's current value, so closing
        // mid-slide starts from wherever the dialog is.
        animate.playTogether(
                ObjectAnimator.ofFloat(dialog, "translationY",
                        startY.toFloat()),
                ObjectAnimator.ofFloat(dialog, "rotation",
                        0f,
                        -15f,
                        0f),
                ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay),
                        "alpha",
                        0f))
        animate.start()
    }

    fun animateSlideUp() {
        // Negative values are only logged; the animation still runs.
        if (min(startY, endY) < 0) {
            logDebug(TAG, "Cant animate negative values: $startY, $endY")
        }
        animatorSet = AnimatorSet().apply{
            interpolator = OvershootInterpolator()
            duration = 500
        }
        // dialog.y was set to the viewport's y, which sets translationY to y minus top. With top
        // 300 and y 1920, it animates 1620 to 0, back to its layout spot.
        animatorSet.playTogether(
                ObjectAnimator.ofFloat(dialog, "translationY",
                        0f),
                ObjectAnimator.ofFloat(dialog, "rotation",
                        0f,
                        0f,
                        -15f,
                        -10f,
                        0f),
                ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay),
                        "alpha",
                        1f))
        animatorSet.start()
    }

    /**
     * Same as close(); the listener is not told.
     */
    fun hide() {
        close()
    }

    fun close() {
        animateSlideDown()
    }

    private fun createView() {
        // Inflating against the content frame gives correct layout params, but attaching waits
        // until addView at the end.
        val parent = activity.findViewById<FrameLayout>(android.R.id.content)
        root = activity.layoutInflater.inflate(R.layout
                .life_redeem_dialog,
                parent,
                false) as FrameLayout
        dialog = root.findViewById(R.id.dialog_container)
        root.findViewById<TextView>(R.id.dialog_redeem_title).text =
                activity.getString(R.string.popup_successfully_added_app, info.appName)

        root.findViewById<ImageView>(R.id.dialog_redeem_icon).setImageDrawable(ContextCompat
                .getDrawable(activity, info.appIcon))
        root.findViewById<TextView>(R.id.dialog_redeem_button).let {
            // The "more" button text is chosen when further items remain to redeem.
            it.text = hasMoreToRedeem.let {
                activity.resources.getString(
                        if (it) R.string.popup_successfully_added_app_button_text_more
                        else R.string.popup_successfully_added_app_button_text)
            }
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    handleButtonClick()
                }
            })
        }
        root.findViewById<View>(R.id.dialog_overlay).let{
            // Overlay taps dismiss only when more remain; otherwise the button is the only way
            // out.
            it.setOnClickListener {
                if (hasMoreToRedeem) {
                    close()
                }
            }
            // Back is consumed on both down and up, so the activity never sees it. The close
            // happens on ACTION_UP only when more remain, and the listener then drops itself so a
            // repeated back cannot restart the slide.
            it.setOnKeyListener { _, keyCode, event ->
                var handled = false
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        if (hasMoreToRedeem) {
                            close()
                            it.setOnKeyListener(null)
                        }
                    }
                    handled = true
                }
                return@setOnKeyListener handled
            }
            // Without focus the overlay would receive no key events.
            it.isFocusableInTouchMode = true
            it.requestFocus()
        }

        when (animation) {
            AnimationType.SLIDE_UP -> {
                // Pre-draw runs after layout, so dialog.height is measured here.
                val vto = root.viewTreeObserver
                vto.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        viewportDimensions(activity).let {
                            dialog.y = viewportDimensions(activity).y.toFloat()
                            startY = viewportDimensions(activity).y
                            dialog.requestLayout()
                            // For example, 1920 / 2 - 600 gives 360.
                            endY = startY.div(2) - dialog.height
                            logDebug("Animation", "Will animate: parental_lock.y: ${dialog.y}, " +
                                    "parental_lock.height: ${dialog.height}, startY: $startY, " +
                                    "endY: $endY, viewportdimens: $it")
                        }
                        animateSlideUp()
                        vto.takeIf { observer -> observer.isAlive }
                                ?.removeOnPreDrawListener(this)
                                ?: root.viewTreeObserver.removeOnPreDrawListener(this)
                        return true
                    }
                })
            }
            // NONE just shows the root; other values leave visibility as inflated.
            AnimationType.NONE -> root.visibility = View.VISIBLE
            else -> {}
        }
        // Attached last, so the pre-draw listener is already registered before the first draw.
        parent.addView(root)
    }

    /**
     * Runs only from the slide-down's end callback.
     */
    private fun destroy() {
        val parent = activity.findViewById<FrameLayout>(android.R.id.content)
        parent.removeView(root)
    }

    private fun handleButtonClick() {
        // The listener is notified at once, before the slide-down finishes.
        close()
        listener?.onClosed()
    }

    fun show() {
        // isShowing blocks a second inflate and attach on repeated show() calls.
        if (isShowing) {
            return
        }
        isShowing = true
        createView()
    }

    companion object {
        val TAG = LifeRedeemResultDialog::class.java.simpleName
    }
}
