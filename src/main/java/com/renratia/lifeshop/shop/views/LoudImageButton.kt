/*
 * Image button counterpart of LoudButton. The platform click sound is disabled, and each click
 * posts a ShouldPlayButtonSoundEvent on storeBus before normal click handling, without a debug
 * log.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.storeBus

open class LoudImageButton : AppCompatImageButton {

    companion object {
        private val TAG = LoudImageButton::class.java.simpleName
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        // Without this, the platform sound would play alongside the sound requested through the
        // bus.
        this.setSoundEffectsEnabled(false)
    }

    override fun performClick(): Boolean {
        storeBus.post(ShouldPlayButtonSoundEvent())
        return super.performClick()
    }

}
