package com.renratia.lifeshop.extensions

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StyleRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.renratia.lifeshop.R

/** Phone or tablet layout, as the current_layout resource says. */
enum class ScreenType { PHONE, TABLET, UNKNOWN }

/**
 * Extension fun on Fragment to determine the screen type that is active
 */
fun Fragment.currentScreenType() : ScreenType {
    // Any current_layout value other than "phone" or "sw600dp" maps to UNKNOWN.
    return when (resources.getString(R.string.current_layout)) {
        "phone" -> ScreenType.PHONE
        "sw600dp" -> ScreenType.TABLET
        else -> ScreenType.UNKNOWN
    }
}

/**
 * Allows a lambda to be called on a view only when it has been laid out
 */
inline fun View.doOnLayout(crossinline action: (view: View) -> Unit) {
    // Runs at once only when laid out with no layout pending; otherwise waits for the next layout
    // pass.
    if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
        action(this)
    } else {
        addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
               // Removing the listener first makes it one-shot, so later layouts do not run the
               // action again.
               view.removeOnLayoutChangeListener(this)
               action(view)
            }
        })
    }
}

/**
 * Allows a lambda to be called on a view only when it has been laid out.
 *
 * This is in contrast to [doOnLayout], in which, if the view is already laid out,
 * the lambda will be called immediately.
 */
inline fun View.doOnNextLayout(crossinline action: (view: View) -> Unit) {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            view.removeOnLayoutChangeListener(this)
            action(view)
        }
    })
}

/**
 * Provides compatibility to the [Context.getDrawable] method call
 */
fun Fragment.getDrawable(id: Int): Drawable? {
    // Returns null when the fragment has no context; below Lollipop it uses the Resources
    // overload.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        context?.getDrawable(id)
    } else {
        context?.resources?.getDrawable(id)
    }
}

/**
 * Provides compatibility to the [Context.getDrawable] method call
 */
fun Context.getWrappedDrawable(id: Int): Drawable? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        getDrawable(id)
    } else {
        resources?.getDrawable(id)
    }
}

/**
 * [ViewGroup] inflate compatibility extension fun
 */
fun ViewGroup.inflate(layoutRes: Int, attachToRoot: Boolean = false): View {
    // With attachToRoot false the parent supplies layout params, but the view is not added to it.
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

/**
 * Extension fun on View to schedule an action in the UI thread after a delay elapses;
 * returns the posted [Runnable].
 */
fun View.postDelayed(delayInMillis: Long, action: () -> Unit): Runnable {
    // The caller gets back the posted instance, which can be passed to removeCallbacks to cancel
    // it.
    val runnable = object : Runnable {
        override fun run() {
            action()
        }
    }
    postDelayed(runnable, delayInMillis)
    return runnable
}

/**
 * Returns the preferred pixel height for the Shop map based on the current screen type
 */
fun Fragment.preferredMapHeight() : Float {
    val displaySize = viewportDimensions()
    val pixelPhoneHeight = displaySize.y
    return when (currentScreenType()) {
        // Phones and unknown screens use 80% of the real display height, e.g. 2000 px gives 1600
        // px.
        ScreenType.PHONE, ScreenType.UNKNOWN -> (pixelPhoneHeight * 0.8).toFloat()
        ScreenType.TABLET -> resources.getDimensionPixelSize(R.dimen.shop_map_height).toFloat()
    }
}

/**
 * [TextView] API compatibility method for setTextAppearance
 */
@Suppress("deprecation")
fun TextView.styledWith(@StyleRes styleRes: Int) {
    // M and later use the context-free overload; older versions need the deprecated one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setTextAppearance(styleRes)
    } else {
        setTextAppearance(context, styleRes)
    }
}

fun AppCompatActivity.toast(msg: String, length: Int = Toast.LENGTH_SHORT) {
    Toast.makeText(this, msg, length).show()
}

fun Fragment.toast(msg: String, length: Int = Toast.LENGTH_SHORT) {
    // Does nothing when the fragment has no activity.
    activity?.let { Toast.makeText(it, msg, length).show() }
}

private inline fun <reified T : ViewGroup.LayoutParams> View.updateLayoutParamsTyped(block: T.() -> Unit) {
    // Throws if layoutParams is null or not a T; reassigning it makes the view apply the change.
    val params = layoutParams as T
    block(params)
    layoutParams = params
}

/*
 Viewport stuff related
 */

/**
 * Returns the real size of the default display, in pixels
 */
fun Activity.viewportDimensions(): Point {
    val display = windowManager.defaultDisplay
    val size = Point()
    // getRealSize includes areas taken by system bars, so this can exceed the app window size.
    display.getRealSize(size)

    return size
}

@JvmName("viewportDimensionsOf")
fun viewportDimensions(activity: Activity): Point = activity.viewportDimensions()

fun Fragment.viewportDimensions(): Point {
    // Requires the fragment to be attached to an activity, otherwise this throws.
    val display = activity!!.windowManager.defaultDisplay
    val size = Point()
    display.getRealSize(size)

    return size
}
