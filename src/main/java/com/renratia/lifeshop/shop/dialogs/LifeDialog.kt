/*
 * Shows a popup without a platform Dialog: it inflates a layout into the activity's content frame,
 * fills it according to DialogType, animates it in, and later removes it. show() guards with
 * isShowing and calls createView, which wires the close button, overlay taps and the back key to
 * close(). close() picks an exit animation from animationType, and every exit path ends in
 * destroy(), which detaches the views, clears isShowing and notifies the listener. The entrance
 * animations keep their set in the animatorSet field, while the exit animations use local sets.
 * hide() can swap animationType before closing, and the swap also applies to later shows.
 */
package com.renratia.lifeshop.shop.dialogs

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnticipateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.renratia.lifeshop.R
import com.renratia.lifeshop.extensions.getWrappedDrawable
import com.renratia.lifeshop.extensions.viewportDimensions

/**
 * The constructor's animationType is copied into a mutable property so that hide() can replace it.
 */
class LifeDialog(
    val activity: Activity,
    val type: DialogType,
    animationType: AnimationType = AnimationType.SLIDE_UP
) {

    companion object {
        val TAG: String = LifeDialog::class.java.simpleName
    }

    /**
     * Called from destroy() and then cleared there, so a registered listener hears about a close
     * at most once.
     */
    private var listener: LifeDialogClosedListener? = null
    /**
     * dialog is the window view inside root. Both are assigned only in createView, so the
     * animation and close methods must run after show() has built the views.
     */
    lateinit var dialog: ViewGroup
    lateinit var root: FrameLayout
    var animationType: AnimationType = animationType
    lateinit var animatorSet: AnimatorSet
    /**
     * Set in the slide-up pre-draw callback. startY is the viewport height, and endY is half of
     * that minus the dialog height, e.g. 1920 high and 600 tall gives 960 - 600 = 360.
     */
    var startY : Int = -1
    var endY : Int = -1
    var isShowing = false

    /**
     * Animates alpha from the views' current values to 1 over 500 ms. The change is only visible
     * if they start more transparent than that.
     */
    fun animateFadeIn() {
        animatorSet = AnimatorSet()
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.duration = 500
        val dialogFadeIn = ObjectAnimator.ofFloat(dialog, "alpha", 1f)
        val overlayFadeIn = ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay), "alpha", 1f)
        animatorSet.playTogether(dialogFadeIn, overlayFadeIn)
        animatorSet.start()
    }

    /**
     * The dialog and overlay fade together. The overlay is hidden and destroy() runs only after
     * the fade ends, so the views stay attached while they animate.
     */
    private fun animateFadeOut() {
        val animatorSet = AnimatorSet()
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.duration = 500
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                root.findViewById<View>(R.id.dialog_overlay).apply {
                    this.visibility = View.GONE
                    this.requestLayout()
                }
                destroy()
            }
        })
        val dialogFadeOut = ObjectAnimator.ofFloat(dialog, "alpha", 0f)
        val overlayFadeOut = ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay), "alpha", 0f)
        animatorSet.playTogether(dialogFadeOut, overlayFadeOut)
        animatorSet.start()
    }

    /**
     * Moves the dialog down by the viewport height so it ends below the screen, with a brief tilt
     * to -15 degrees and back. The set's AnticipateInterpolator applies to every child animator,
     * so the dialog first lifts slightly before dropping.
     */
    private fun animateSlideDown() {
        val animatorSet = AnimatorSet()
        animatorSet.interpolator = AnticipateInterpolator()
        animatorSet.duration = 500
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                root.findViewById<View>(R.id.dialog_overlay).apply {
                    this.visibility = View.GONE
                    this.requestLayout()
                }
                destroy()
            }
        })
        val dialogSlideUp = ObjectAnimator.ofFloat(dialog, "translationY", activity.viewportDimensions().y.toFloat())
        val dialogRotate = ObjectAnimator.ofFloat(dialog, "rotation", 0f, -15f, 0f)
        val overlayFadeOut = ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay), "alpha", 0f)
        animatorSet.playTogether(dialogSlideUp, dialogRotate, overlayFadeOut)
        animatorSet.start()
    }

     /**
      * Animates translationY back to 0, its laid-out position, starting from wherever createView
      * placed it. The rotation keyframes are spread evenly over the 500 ms. OvershootInterpolator
      * makes the dialog pass its resting spot and settle back.
      */
     fun animateSlideUp() {
        animatorSet = AnimatorSet()
        animatorSet.interpolator = OvershootInterpolator()
        animatorSet.duration = 500
        val dialogSlideUp = ObjectAnimator.ofFloat(dialog, "translationY", 0f)
        val dialogRotate = ObjectAnimator.ofFloat(dialog, "rotation", 0f, 0f, -15f, -10f, 0f)
        val overlayFadeIn = ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay), "alpha", 1f)
        animatorSet.playTogether(dialogSlideUp, dialogRotate, overlayFadeIn)
        animatorSet.start()
    }


    /**
     * Only PURCHASE_ERROR, UNKNOWN_ERROR and REDEEM_PROMPT close on an overlay tap. The when is
     * used as a value, so a new DialogType constant must get a branch here.
     */
    private fun canCloseByClickOutside() : Boolean {
        return when (type) {
            DialogType.OFFLINE -> {
                false
            }
            DialogType.PURCHASE_ERROR -> {
                true
            }
            DialogType.UNKNOWN_ERROR -> {
                true
            }
            DialogType.PERMISSION -> {
                false
            }
            DialogType.STORE_UNAVAILABLE -> {
                false
            }
            DialogType.REDEEM_PROMPT -> {
                true
            }
            DialogType.NONE -> {
                false
            }
        }
    }


    /**
     * The animated branches call destroy() from onAnimationEnd, and NONE calls it right away.
     */
    fun close(){
        when (animationType) {
            AnimationType.SLIDE_UP -> {
                animateSlideDown()
            }
            AnimationType.FADE -> {
                animateFadeOut()
            }
            AnimationType.NONE -> {
                destroy()
            }
        }
    }

    private fun createView(type : DialogType) {
        if (type == DialogType.NONE) {
            return
        }
        // Inflating with attachToRoot false takes layout params from the content frame but defers
        // adding the view until the end of this method, after all listeners and animations are set
        // up.
        val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
        root = activity.layoutInflater.inflate(R.layout.life_dialog, rootView, false) as FrameLayout
        dialog = root.findViewById<ViewGroup>(R.id.dialog_window)
        val dialogImage = root.findViewById<ImageView>(R.id.dialog_image)
        val dialogAnimation = root.findViewById<LottieAnimationView>(R.id.dialog_animation)
        val dialogTitle = root.findViewById<TextView>(R.id.dialog_title)
        dialogTitle.resources.getString(R.string.shop_error_popup_header)
        val dialogText = root.findViewById<TextView>(R.id.dialog_regular)
        val dialogCloseButton = root.findViewById<View>(R.id.dialog_close_button)
        // OFFLINE hides this button and also refuses overlay taps, so for that type the back key
        // is the only way the user can close the dialog.
        dialogCloseButton.setOnClickListener {
            close()
        }
        when (type) {
            DialogType.OFFLINE -> {
                dialogImage.setImageDrawable(activity.getWrappedDrawable(R.drawable.offline_icon))
                dialogCloseButton.apply {
                    this.visibility = View.GONE
                    this.invalidate()
                }
                dialogTitle.text = activity.resources.getString(R.string.shop_error_popup_header)
                dialogText.text = activity.resources.getString(R.string.shop_offline_popup_text)

            }
            // The error types swap the static image for the Lottie error animation, which repeats
            // once after its first play.
            DialogType.PURCHASE_ERROR -> {
                dialogImage.apply {
                    this.visibility = View.GONE
                    this.invalidate()
                    this.requestLayout()
                }
                dialogAnimation.apply {
                    this.setAnimation(R.raw.error)
                    this.repeatCount = 1
                    this.visibility = View.VISIBLE
                    this.invalidate()
                    this.requestLayout()
                }

                dialogTitle.text = activity.resources.getString(R.string.shop_error_popup_header)
                dialogText.text = activity.resources.getString(R.string.shop_error_invalid_purchase_popup_text)
            }
            DialogType.UNKNOWN_ERROR -> {
                dialogImage.apply {
                    this.visibility = View.GONE
                    this.invalidate()
                    this.requestLayout()
                }
                dialogAnimation.apply {
                    this.setAnimation(R.raw.error)
                    this.repeatCount = 1
                    this.visibility = View.VISIBLE
                    this.invalidate()
                    this.requestLayout()
                }
                dialogTitle.text = activity.resources.getString(R.string.shop_error_popup_header)
                dialogText.text = activity.resources.getString(R.string.shop_error_generic_popup_text)
            }
            // PERMISSION and REDEEM_PROMPT hide the title and show only the image and the text.
            DialogType.PERMISSION -> {
                dialogImage.setImageDrawable(activity.getWrappedDrawable(R.drawable.permission_icon))
                dialogText.text = activity.resources.getString(R.string.shop_parent_approval_popup_text)
                dialogTitle.visibility = View.GONE
            }
            DialogType.STORE_UNAVAILABLE -> {
                dialogImage.apply {
                    this.visibility = View.GONE
                    this.invalidate()
                    this.requestLayout()
                }
                dialogAnimation.apply {
                    this.setAnimation(R.raw.error)
                    this.repeatCount = 1
                    this.visibility = View.VISIBLE
                    this.invalidate()
                    this.requestLayout()
                }
                dialogTitle.text = activity.resources.getString(R.string.shop_error_popup_header)
                dialogText.text = activity.resources.getString(R.string.shop_unavailable_popup_text)
            }
            DialogType.REDEEM_PROMPT -> {
                dialogImage.setImageDrawable(activity.getWrappedDrawable(R.drawable.shop_item_icon_redeem_background))
                dialogText.text = activity.resources.getString(R.string.shop_redeem_prompt_popup_text)
                dialogTitle.visibility = View.GONE
            }
            // Unreachable because of the early return above; the branch keeps the when complete.
            DialogType.NONE -> return
        }
        val overlay = root.findViewById<View>(R.id.dialog_overlay)
        overlay.setOnClickListener {
            if (canCloseByClickOutside()) {
                close()
            }
        }

        // The back key closes the dialog once, then the listener removes itself
        val overlayKeyListener = View.OnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // The back key is consumed on both DOWN and UP so it does not reach the activity.
                // Acting only on UP closes once per press. After the listener is removed, back
                // presses during the exit animation go to the activity again.
                if (event.action == KeyEvent.ACTION_UP) {
                    close()
                    overlay.setOnKeyListener(null)
                }
                return@OnKeyListener true
            }
            false
        }
        // The overlay must be focusable and focused for the key listener to receive back-key
        // events.
        overlay.isFocusableInTouchMode = true
        overlay.requestFocus()
        overlay.setOnKeyListener(overlayKeyListener)

        // The entrance starts in a pre-draw callback because dialog.height is 0 until layout has
        // run. Pre-draw comes after layout but before the first frame, so the dialog is moved
        // offscreen before it is ever drawn in its final place.
        when(animationType) {
            AnimationType.SLIDE_UP -> {
                val observer = root.viewTreeObserver
                observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        val dimensions = activity.viewportDimensions()
                        // Setting y puts the dialog's top at the bottom edge of the viewport, e.g.
                        // 1920. The resulting translationY is the start value that animateSlideUp
                        // animates to 0.
                        dialog.y = dimensions.y.toFloat()
                        startY = dimensions.y
                        dialog.requestLayout()
                        endY = (startY / 2) - dialog.height

                        animateSlideUp()
                        // The observer was taken before root was attached. Attaching can merge it
                        // into the window's observer and mark it dead, so removal falls back to
                        // the current one.
                        if(observer.isAlive) {
                            observer.removeOnPreDrawListener(this)
                        } else {
                            root.viewTreeObserver.removeOnPreDrawListener(this)
                        }
                        // Returning true lets this frame draw with the new position.
                        return true
                    }
                })
            }
            AnimationType.FADE -> {
                val observer = root.viewTreeObserver
                observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        animateFadeIn()
                        if(observer.isAlive) {
                            observer.removeOnPreDrawListener(this)
                        } else {
                            root.viewTreeObserver.removeOnPreDrawListener(this)
                        }
                        return true
                    }
                })
            }
            // Without an animation the overlay becomes fully opaque at once.
            AnimationType.NONE -> {
                root.apply {
                    this.visibility = View.VISIBLE
                }
                root.findViewById<View>(R.id.dialog_overlay).apply {
                    this.alpha = 1f
                    this.invalidate()
                    this.requestLayout()
                }
            }
        }

        dialogTitle.apply {
            this.invalidate()
            this.requestLayout()
        }
        dialogText.apply {
            this.invalidate()
            this.requestLayout()
        }

        // Adding root triggers layout, which fires the pre-draw listeners registered above.
        rootView.addView(root)
    }

    /**
     * Removes root from the content frame and resets isShowing so show() can build fresh views.
     * The listener is cleared after it is notified.
     */
    private fun destroy() {
        val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
        rootView.removeView(root)
        isShowing = false
        listener?.onLifeDialogClosed()
        listener = null
    }

    /**
     * A non-null override is stored, not just used once, so it also sets the entrance animation of
     * any later show().
     */
    fun hide(overrideAnimationType : AnimationType? = null) {
        overrideAnimationType?.let { this.animationType = overrideAnimationType }
        close()
    }

    fun setLifeDialogClosedListener(listener : LifeDialogClosedListener?) {
        this.listener = listener
    }

    /**
     * Building the views again each time means a changed animationType takes effect on the next
     * show.
     */
    fun show() {
        // destroy resets isShowing, so a closed dialog builds its views again when shown again.
        if (isShowing) {
            return
        }
        isShowing = true
        createView(type)
    }


}
