/*
 * Shows an update prompt for a standalone app by inflating a layout onto the activity's content
 * frame, not through a system dialog. show builds the view once. The store icon and the update
 * button go through a parental lock before the platform's store URL opens; the close button, an
 * overlay tap and the back key start the slide-down exit. The entrance animation starts from a
 * one-shot pre-draw listener, once sizes are known. A shared AtomicBoolean lets only one click
 * action proceed, and the end of the exit animation removes the view and notifies the listener.
 */
package com.renratia.lifeshop.shop.dialogs

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AnticipateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.renratia.lifeshop.R
import com.renratia.lifeshop.extensions.Platform
import com.renratia.lifeshop.extensions.getColor
import com.renratia.lifeshop.extensions.getCurrentTocaPlatform
import com.renratia.lifeshop.extensions.viewportDimensions
import com.renratia.lifeshop.model.UpdateStandaloneInfo
import com.renratia.lifeshop.shop.LifeDialogListener
import com.renratia.lifeshop.shop.views.ParentalLockDialog
import com.renratia.lifeshop.shop.views.ScaleableImageButton
import com.renratia.lifeshop.utils.logDebug

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min

/**
 * The animation picks the entrance effect, and the listener, if given, is told only after the exit
 * animation has finished and the view has been removed.
 */
@Suppress("unused")
class LifeUpdateStandaloneDialog @SuppressLint("ClickableViewAccessibility")
constructor(
    val activity: Activity,
    val info: UpdateStandaloneInfo,
    val animation: AnimationType = AnimationType.SLIDE_UP,
    private val listener: LifeDialogListener? = null
) {

    /**
     * The inflated layout, added to and later removed from the activity's content frame; it is set
     * only once show has run.
     */
    private lateinit var root : FrameLayout

    internal lateinit var dialog : ViewGroup

    /**
     * This is set on the first show and never cleared, so one instance can be shown at most once.
     */
    private var isShowing = false

    private lateinit var animatorSet : AnimatorSet

    /**
     * Starts true; taking an action flips it to false so repeated taps are ignored, and only a
     * failed parental unlock sets it back.
     */
    private val canAcceptClicks = AtomicBoolean(true)

    /**
     * Stays -1 until the slide-up pre-draw pass stores the viewport height here; the exit
     * animation slides the dialog down by this amount.
     */
    var startY = -1

    /**
     * Set only for the negative-value check and the log; no animation uses it.
     */
    var endY = -1

    companion object {
        val TAG = LifeUpdateStandaloneDialog::class.java.simpleName
    }

    private fun appstoreIcon(platform : Platform) : Int {
        return when (platform) {
            // Any platform other than the two store platforms falls back to the generic store
            // icon.
            Platform.GOOGLE -> R.drawable.googleplaystore
            Platform.AMAZON -> R.drawable.amazonappstore
            else -> R.drawable.tocaappstore
        }
    }

    /**
     * The package name is appended to a store-specific prefix, so with GOOGLE and package p the
     * result is the Play details page with id=p; other platforms get a web search query for p.
     */
    private fun appstoreUrl(packageName : String, platform : Platform) : String {
        return (when (platform) {
            Platform.GOOGLE -> "https://play.google.com/store/apps/details?id="
            Platform.AMAZON -> "https://www.amazon.com/gp/mas/dl/android?p="
            else -> "https://www.google.com/?q="
        }) + packageName
    }


    private fun cancel() {
        canAcceptClicks.set(false)
        animateSlideDown()
    }

    private fun goToAppstore(url : String) {

        // getAndSet lets only the first of several quick taps through, even when the icon and the
        // button are tapped together.
        if (!canAcceptClicks.getAndSet(false)) {
            return
        }

        val parentalLockDialog = ParentalLockDialog(activity)
        parentalLockDialog.setListener { unlocked ->
            if (unlocked) {
                // After a successful unlock the flag stays false, so the dialog ignores further
                // taps while the store opens.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } else {
                // A failed or cancelled unlock re-enables the buttons so the user can try again.
                canAcceptClicks.set(true)
            }
        }
        parentalLockDialog.show()

    }

    internal fun close() {
        canAcceptClicks.set(false)
        animateSlideDown()
    }


    /**
     * Called only from the end of an exit animation, so the view is removed after it has slid or
     * faded away.
     */
    private fun destroy() {
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        content.removeView(root)
        listener?.onLifeDialogClosed()
    }

    fun hide() { close() }

    fun show() {

        if (isShowing) {
            return
        }
        isShowing = true

        createView()

    }

    private fun createView() {

        val content = activity.findViewById<FrameLayout>(android.R.id.content)

        root = activity.layoutInflater.inflate(R.layout.update_standalone_dialog, content, false) as FrameLayout

        dialog = root.findViewById(R.id.dialog_window)

        // Modify dialog title
        val title = activity.resources.getString(R.string.pop_up)
        // The literal %1$s placeholder is replaced by hand, and the app name is then searched for
        // so it can be colored; if the translated string lacks the placeholder, indexOf returns -1
        // and the title is shown without color.
        val formattedText = title.replace("%1\$s", info.appName)
        val index = formattedText.indexOf(info.appName)

        val spannableText = SpannableString(formattedText)
        if (index < 0) {
            logDebug(TAG, "Failed to find index of {app name}\u00a0in string")
        } else {
            // The span covers exactly the app name, for example index 10 and a 5-letter name color
            // characters 10 to 14.
            spannableText.setSpan(ForegroundColorSpan(getColor(R.color.update_color, activity.resources)), index, index + info.appName.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val platform = getCurrentTocaPlatform(activity)
        val url = appstoreUrl(info.packageName, platform)


        root.findViewById<ImageView>(R.id.dialog_standalone_image).setImageDrawable(ContextCompat.getDrawable(activity, info.updateAppIcon))

        val standaloneAppstoreIcon = root.findViewById<ImageView>(R.id.dialog_standalone_appstoreicon)
        standaloneAppstoreIcon.setImageDrawable(ContextCompat.getDrawable(activity, appstoreIcon(platform)))
        standaloneAppstoreIcon.setOnClickListener { goToAppstore(url) }

        root.findViewById<TextView>(R.id.dialog_standalone_title).text = spannableText

        root.findViewById<Button>(R.id.dialog_standalone_update_button).setOnClickListener {
            goToAppstore(url)
        }

        root.findViewById<ScaleableImageButton>(R.id.dialog_standalone_close_button).setOnClickListener{
            cancel()
        }

        val overlay = root.findViewById<View>(R.id.dialog_overlay)

        // The flag is checked here as well, so an overlay tap after another action has begun does
        // nothing.
        overlay.setOnClickListener {
            if (canAcceptClicks.getAndSet(false)) {
                close()
            }
        }

        // The overlay takes focus so it receives key events, which lets the back key listener
        // below work.
        overlay.isFocusableInTouchMode = true
        overlay.requestFocus()

        // Back key closes the dialog
        overlay.setOnKeyListener { _, keyCode, keyEvent ->
            var isHandled = true

            // Both the down and up events of back are consumed, but the dialog closes only on up;
            // other keys return false and pass through.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (keyEvent.action == KeyEvent.ACTION_UP) {
                    close()
                    // The listener is removed after the first back press so a second press cannot
                    // restart the exit.
                    overlay.setOnKeyListener(null)
                }
            } else {
                isHandled = false
            }

            isHandled
        }


        ///// ANIMATION /////

        when (animation) {
            AnimationType.SLIDE_UP -> {
                var viewTreeObserver = root.viewTreeObserver
                viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {

                    // Runs once, after layout and before the first frame, when dialog.height is
                    // finally non-zero.
                    override fun onPreDraw(): Boolean {

                        val point = viewportDimensions(activity)

                        // To animate the dialog up we need to set the y coord.
                        // We can't do that before creation since height and width = 0 then.
                        dialog.y = viewportDimensions(activity).y.toFloat() // offset below the screen

                        // With a 1920 px viewport and a 600 px dialog, startY is 1920 and endY is
                        // 960 - 600 = 360; a dialog taller than half the viewport gives a negative
                        // endY.
                        startY = viewportDimensions(activity).y
                        dialog.requestLayout()

                        endY = (startY / 2) - (dialog.height)

                        logDebug("Animation", "Will animate: dialog.y: ${dialog.y}, dialog.height: ${dialog.height}, startY: $startY, endY: $endY, viewportdimens: $point")


                        animateSlideUp()


                        // The observer fetched before attachment may no longer be alive, so the
                        // root's current observer is used to remove the listener.
                        viewTreeObserver = if (viewTreeObserver.isAlive) {
                            viewTreeObserver
                        } else {
                            root.viewTreeObserver
                        }
                        viewTreeObserver.removeOnPreDrawListener(this)

                        // Returning true lets this frame draw, with the dialog already moved below
                        // the screen.
                        return true

                    }

                })
            }
            AnimationType.FADE -> {
                var viewTreeObservation = root.viewTreeObserver
                viewTreeObservation.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {

                    override fun onPreDraw(): Boolean {

                        // The dialog is made invisible before the first frame so the fade starts
                        // from zero.
                        dialog.alpha = 0.0f
                        dialog.invalidate()

                        dialog.requestLayout()

                        logDebug("Animation", "Will animate fade in")
                        animateFadeIn()

                        viewTreeObservation = if (viewTreeObservation.isAlive) {
                            viewTreeObservation
                        } else {
                            root.viewTreeObserver
                        }
                        viewTreeObservation.removeOnPreDrawListener(this)


                        return true

                    }

                })
            }
            AnimationType.NONE -> {
                // No entrance animation runs, so the overlay keeps whatever alpha the layout gives
                // it.
                root.visibility = View.VISIBLE
            }
        }


        // Attaching happens last so the listeners and the pre-draw hook are in place before the
        // first layout pass.
        content.addView(root)
    }

    private fun animateSlideDown() {


        val set = AnimatorSet()
        // The anticipate interpolator pulls the dialog slightly up before it drops.
        set.interpolator = AnticipateInterpolator()
        set.duration = 500
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                val overlayView = root.findViewById<View>(R.id.dialog_overlay)
                overlayView.visibility = View.GONE
                overlayView.requestLayout()
                destroy()
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
        })


        // Moves the dialog down by startY pixels from its laid-out position, which for the
        // slide-up path is one viewport height, off the bottom of the screen.
        val slideDown = ObjectAnimator.ofFloat(dialog, "translationY", startY.toFloat())
        // A keyframe list of 0, -15, 0 tilts the dialog 15 degrees counter-clockwise halfway
        // through and levels it again by the end.
        val rotate = ObjectAnimator.ofFloat(dialog, "rotation", 0f, -15f, 0f) // Pirouette swing
        val overlayFade = ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay), "alpha", 0f)


        set.playTogether(slideDown, rotate, overlayFade)
        set.start()

    }

    internal fun animateSlideUp() {

        // A negative value is only logged; the animation still runs.
        if (min(startY, endY) < 0) {
            logDebug(TAG, "Cant animate negative values: $startY, $endY")
        }

        animatorSet = AnimatorSet()
        animatorSet.interpolator = OvershootInterpolator()
        animatorSet.duration = 500


        // Animates translationY back to 0, undoing the offset set by dialog.y in the pre-draw
        // pass, so the dialog lands at its laid-out position.
        val slideUp = ObjectAnimator.ofFloat(dialog, "translationY", 0f)
        // The rotation holds at 0 for the first part of the run, then swings to -15 and settles
        // back through -10 to 0, while the overshoot interpolator bounces past the target.
        val rotate = ObjectAnimator.ofFloat(dialog, "rotation", 0f, 0f, -15f, -10f, 0f) // Pirouette swing
        val overlayFade = ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay), "alpha", 1f)

        animatorSet.playTogether(slideUp, rotate, overlayFade)
        animatorSet.start()

    }

    internal fun animateFadeIn() {

        animatorSet = AnimatorSet()
        animatorSet.interpolator = LinearInterpolator()
        animatorSet.duration = 500


        // Fades from the alpha of 0 set in the pre-draw pass up to fully opaque, together with the
        // overlay.
        val fade = ObjectAnimator.ofFloat(dialog, "alpha", 1.0f)
        val overlayFade = ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay), "alpha", 1f)

        animatorSet.playTogether(fade, overlayFade)
        animatorSet.start()

    }

    private fun animateFadeOut() {


        val set = AnimatorSet()
        set.interpolator = LinearInterpolator()
        set.duration = 500
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}
            // The overlay is set to GONE before destroy, matching the slide-down exit.
            override fun onAnimationEnd(animator: Animator) {
                val overlayView = root.findViewById<View>(R.id.dialog_overlay)
                overlayView.visibility = View.GONE
                overlayView.requestLayout()

                destroy()
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationStart(animator: Animator) {}
        })


        // Both the dialog and the overlay fade to transparent over the same 500 ms.
        val fadeOut = ObjectAnimator.ofFloat(dialog, "alpha", 0.0f)
        val overlayFade = ObjectAnimator.ofFloat(root.findViewById<View>(R.id.dialog_overlay), "alpha", 0f)


        set.playTogether(fadeOut, overlayFade)
        set.start()
    }

}
