/*
 * Turns off the platform's own click sound and instead posts a ShouldPlayButtonSoundEvent on
 * storeBus for every click, leaving playback to whatever listens on that bus.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.utils.logDebug

open class LoudButton : AppCompatButton {

    companion object {
        private val TAG = LoudButton::class.java.simpleName
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        this.setSoundEffectsEnabled(false)
    }

    override fun performClick(): Boolean {
        logDebug(TAG, "performClick() -> will play sound")
        // The event is posted before super.performClick, so the sound request goes out before the
        // click listener runs.
        storeBus.post(ShouldPlayButtonSoundEvent())
        return super.performClick()
    }

}
