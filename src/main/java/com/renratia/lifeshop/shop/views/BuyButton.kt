/*
 * Turns a button into a purchase control whose look follows an IAPState. Construction runs
 * initialize, which sets the font and press animation, reads the price and state from XML
 * attributes, and hands the state to setMode. setMode picks a text appearance, background and
 * label for the state, then reapplies the padding from dimension resources and asks for a redraw
 * and a new layout.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.util.AttributeSet

import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat

import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.shop.transitions.ScaleOnTouchListener
import com.renratia.lifeshop.utils.logWarning

class BuyButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScaleableButton(context, attrs, defStyleAttr) {
    companion object {
        val TAG = BuyButton::class.java.simpleName
        val FONTWEIGHT_THIN = 1
        val FONTWEIGHT_REGULAR = 2
        val FONTWEIGHT_BOLD = 3
        val FONTWEIGHT_BLACK = 4
    }

    /**
     * Declared before the init block, so these defaults exist when initialize reads and overwrites
     * them.
     */
    private var state = IAPState.locked
    private var price: String = ""

    init {
        initialize(context, attrs, defStyleAttr)
    }

    /**
     * Each tag is first attached as an empty span at the start, the text is appended, and
     * closeTags stretches each tag over the whole result; for content "$" and "1.99" every tag
     * ends up covering 0 to 5.
     */
    private fun apply(content: Array<CharSequence>, vararg tags: Any): CharSequence {
        val builder = SpannableStringBuilder()
        openTags(builder, tags)
        content.forEach { text -> builder.append(text) }
        closeTags(builder, tags)
        return builder
    }

    private fun closeTags(spannable: Spannable, tags: Array<out Any>) {
        tags.forEach { tag ->
            if (spannable.length > 0) {
                spannable.setSpan(tag, 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            } else {
                spannable.removeSpan(tag)
            }
        }
    }

    private fun openTags(spannable: Spannable, tags: Array<out Any>) = tags.forEach { tag -> spannable.setSpan(tag, 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }

    private fun setTextAppearanceSafely(res: Int) {
        // The single-argument overload exists only from API 23; older versions need the context
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setTextAppearance(res)
        } else {
            setTextAppearance(context, res)
        }
    }

    private fun update() {
        invalidate()
        // Padding changes alter the measured size, so a new layout is needed as well as the
        // redraw.
        requestLayout()
    }

    private fun updatePadding() {
        val paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.detail_buy_button_padding_left)
        val paddingTop = context.getResources().getDimensionPixelOffset(R.dimen.detail_buy_button_padding_top)
        val paddingRight = context.getResources().getDimensionPixelOffset(R.dimen.detail_buy_button_padding_right)
        val paddingBottom = context.getResources().getDimensionPixelOffset(R.dimen.detail_buy_button_padding_bottom)

        setPadding(
            paddingLeft,
            paddingTop,
            paddingRight,
            paddingBottom
        )
        update()
    }

    override fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        super.initialize(context, attrs, defStyleAttr, defStyleRes)

        typeface = ResourcesCompat.getFont(context, R.font.vag_fonts)
        setOnTouchListener(ScaleOnTouchListener())

        attrs?.let {
            val typedArray = context.theme.obtainStyledAttributes(
                attrs, R.styleable.BuyButton,
                defStyleAttr, 0
            )

            try {
                price = typedArray.getString(R.styleable.BuyButton_price) ?: price
                // Without the attribute the state defaults to 1, locked; values outside 1 to 4,
                // such as 0, become none, which setMode only logs.
                val stateInt = typedArray.getInt(R.styleable.BuyButton_iapstate, 1)
                state = when (stateInt) {
                    1 -> IAPState.locked
                    2 -> IAPState.unlocked
                    3 -> IAPState.redeemable
                    4 -> IAPState.needsupdate
                    else -> IAPState.none
                }
            } finally {
                // Placed in finally so the TypedArray is recycled even if reading an attribute
                // throws.
                typedArray.recycle()
            }
        }

        updatePadding()
        setMode(state)
    }

    fun setMode(newState: IAPState) {
        state = newState
        // Only unlocked disables the button; every other state enables it again.
        isEnabled = newState != IAPState.unlocked
        // needsupdate and incompatible share the update look; a state with no branch, such as
        // none, keeps the previous text and background, stays enabled and only logs a warning.
        when (newState) {
            IAPState.locked -> {
                setTextAppearanceSafely(R.style.LifeShop_detail_buy_button)
                background = ContextCompat.getDrawable(context, R.drawable.detail_buy_button_background)
                setText(R.string.shop_buy_button_title)

            }
            IAPState.needsupdate, IAPState.incompatible -> {
                setTextAppearanceSafely(R.style.LifeShop_detail_update_button)
                background = ContextCompat.getDrawable(context, R.drawable.detail_update_button_background)
                setText(R.string.shop_update_button_title)

            }
            IAPState.redeemable -> {
                setTextAppearanceSafely(R.style.LifeShop_detail_redeem_button)
                background = ContextCompat.getDrawable(context, R.drawable.detail_redeem_button_background)
                setText(R.string.shop_add_button_title)

            }
            IAPState.unlocked -> {
                setTextAppearanceSafely(R.style.LifeShop_detail_owned_button)
                background = ContextCompat.getDrawable(context, R.drawable.detail_owned_button_background)
                // Only this branch sets a text color directly, after its appearance is applied.
                setTextColor(ContextCompat.getColor(context, R.color.detail_owned_button_text))
                setText(R.string.shop_own_button_title)
            }
            else -> logWarning(TAG, "What happened, IAP state is: $state?")
        }
        // Runs after the background swap, so the padding always comes from the dimension resources
        // and not from the new drawable.
        updatePadding()
    }


}
