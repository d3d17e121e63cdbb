/*
 * Draws its text with a colored outline by running the TextView's own drawing twice per frame,
 * once with a stroking paint and once with a filling one. Outline color and width come from XML
 * attributes in initialize, while the fill color is captured from the text color at construction.
 * During onDraw the view is frozen: the invalidate, postInvalidate and requestLayout overrides do
 * nothing, and the compound padding getters return values captured by freeze. As a result, the
 * color changes between the two passes neither schedule another draw nor shift the text.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.renratia.lifeshop.R

class MapPriceLabel : TextView {

    companion object {
        val TAG = MapPriceLabel::class.java.simpleName
    }

    /**
     * Outline width in pixels. It is 4 px when attributes exist but omit it, and 0 when the view
     * is built without attributes. The stroke is centered on the glyph edges and the fill pass
     * covers its inner half, so 4 px leaves a 2 px outline outside each glyph.
     */
    var strokeWidth: Int = 0
    var strokeColor: ColorStateList = ColorStateList.valueOf(Color.parseColor("#00FF00"))
    var regularStroke: Float = 0F
    /**
     * Fill color restored for the second pass, captured once from the text color in initialize. A
     * setTextColor call from outside is overwritten by the next draw.
     */
    var regularColor: Int = 0

    private var frozen = false
    /**
     * Holds start, end, top and bottom, in that order, once freeze has run. The one-element
     * initial array is never read, because frozen becomes true only after freeze replaces it.
     */
    private var lockedCompoundPadding = intArrayOf(4)

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context, attrs, defStyle)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    private fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        if (attrs != null) {
            val styledAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.MapPriceLabel, defStyleAttr, 0)

            try {
                this.strokeColor = styledAttrs.getColorStateList(R.styleable.MapPriceLabel_labelStrokeColor) ?: ColorStateList.valueOf(Color.parseColor("#00FF00"))
                this.strokeWidth = styledAttrs.getDimensionPixelSize(R.styleable.MapPriceLabel_labelStrokeWidth, 4)
            } finally {
                styledAttrs.recycle()
            }

            this.setWillNotDraw(false)

        }

        regularStroke = this.paint.strokeWidth
        regularColor = this.textColors.defaultColor
    }

    // Locks the compound paddings and suppresses invalidation/layout while drawing
    fun freeze() {
        lockedCompoundPadding = intArrayOf(compoundPaddingStart, compoundPaddingEnd, compoundPaddingTop, compoundPaddingBottom)
        frozen = true
    }

    fun unfreeze() {
        frozen = false
    }

    override fun getCompoundPaddingBottom() =
            if (!frozen) super.getCompoundPaddingBottom() else lockedCompoundPadding[3]

    override fun getCompoundPaddingEnd() =
            if (!frozen) super.getCompoundPaddingEnd() else lockedCompoundPadding[1]

    override fun getCompoundPaddingLeft() =
            if (!frozen) super.getCompoundPaddingLeft() else lockedCompoundPadding[0]

    override fun getCompoundPaddingRight() =
            if (!frozen) super.getCompoundPaddingRight() else lockedCompoundPadding[1]

    override fun getCompoundPaddingStart() =
            if (!frozen) super.getCompoundPaddingStart() else lockedCompoundPadding[0]

    override fun getCompoundPaddingTop() =
            if (!frozen) super.getCompoundPaddingTop() else lockedCompoundPadding[2]

    /**
     * While frozen, redraw requests are dropped rather than queued, so setTextColor inside onDraw
     * cannot trigger another onDraw, and requests arriving mid-draw are lost.
     */
    override fun invalidate() {
        if (!frozen) {
            super.invalidate()
        }
    }

    override fun invalidate(l: Int, t: Int, r: Int, b: Int) {
        if (!frozen) {
            super.invalidate(l, t, r, b)
        }
    }

    override fun invalidate(dirty: Rect?) {
        if (!frozen) {
            super.invalidate(dirty)
        }
    }

    // Draws the text twice: first as an outline in the stroke color, then filled in the regular color
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null)
            return

        freeze()

        // The colors go through setTextColor as well as the paint, because TextView's onDraw sets
        // the paint color from the current text color.
        this.setTextColor(strokeColor)

        paint.style = Paint.Style.STROKE
        paint.strokeWidth =  strokeWidth.toFloat()
        paint.color = strokeColor.defaultColor
        super.onDraw(canvas)

        setTextColor(regularColor)
        paint.color = textColors.defaultColor
        paint.strokeWidth = 1f
        paint.style = Paint.Style.FILL

        super.onDraw(canvas)

        unfreeze()

    }

    override fun postInvalidate() {
        if (!frozen) {
            super.postInvalidate()
        }
    }

    override fun postInvalidate(left: Int, top: Int, right: Int, bottom: Int) {
        if (!frozen) {
            super.postInvalidate(left, top, right, bottom)
        }
    }

    override fun postInvalidateDelayed(delayMilliseconds: Long) {
        if (!frozen) {
            super.postInvalidateDelayed(delayMilliseconds)
        }
    }

    override fun postInvalidateDelayed(delayMilliseconds: Long, left: Int, top: Int, right: Int, bottom: Int) {
        if (!frozen) {
            super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom)
        }
    }

    override fun requestLayout() {
        if (!frozen) {
            super.requestLayout()
        }
    }
}
