/*
 * Shows a price as the label's text and, when a baseline price is given, appends it after a space
 * and styles only that baseline with spans so it is struck through, drawn at 0.875 size and in the
 * inactive color. After either branch, it asks for a redraw and a new layout.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.util.AttributeSet
import android.widget.TextView
import com.renratia.lifeshop.R
import com.renratia.lifeshop.extensions.getColor

class PriceLabel : TextView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Shows the price, followed by the struck-through baseline price when one is given
     */
    fun setPrice(price: String, baseline: String?) {

        // A null, empty or whitespace-only baseline all take this branch, so the text is the bare
        // price with no trailing space.
        if (baseline.isNullOrBlank()) {
            text = price
        } else {
            val startTag = SpannableStringBuilder()
            startTag.append("$price ")
            // The start index is just past the price and its space. For example, price "9 kr"
            // gives start 5, so the spans below cover only the baseline.
            val start = startTag.length
            startTag.append(baseline)
            // With SPAN_EXCLUSIVE_EXCLUSIVE, the span does not grow onto text inserted at either
            // of its edges.
            startTag.setSpan(StrikethroughSpan(), start, startTag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            startTag.setSpan(RelativeSizeSpan(0.875f), start, startTag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            startTag.setSpan(ForegroundColorSpan(R.color.shop_item_pricelabel_color_inactive.getColor(resources)), start, startTag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            text = startTag
        }
        invalidate()
        requestLayout()
    }
}
