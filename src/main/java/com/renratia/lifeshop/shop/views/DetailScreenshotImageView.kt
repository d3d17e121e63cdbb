/*
 * Draws a filled rounded rectangle over the whole view and, only when enabled, the image on top of
 * it. The corner radius and fill color come from setBackgroundStyle; until it is called the fill
 * is white with square corners.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class DetailScreenshotImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {
        val TAG = DetailScreenshotImageView::class.java.simpleName
    }

    private var shouldDrawImage = false
    private var radius = 0f
    private val rect = RectF()
    private val bgPaint = Paint().apply {
        style = Paint.Style.FILL
        isAntiAlias = true
        color = Color.WHITE
    }

    init {
        // Clears any background, so the painted rectangle is the only backdrop.
        setBackgroundResource(0)
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) return

        rect.left = 0f
        rect.top = 0f
        // The rectangle spans the full measured size and ignores padding.
        rect.right = measuredWidth.toFloat()
        rect.bottom = measuredHeight.toFloat()
        canvas.drawRoundRect(rect, radius, radius, bgPaint)

        if (shouldDrawImage) super.onDraw(canvas)
    }

    fun setBackgroundStyle(radius: Int, color: Int) {
        this.radius = radius.toFloat()
        bgPaint.color = color
        invalidate()
    }

    /**
     * The flag is read only in onDraw, so a change shows on the next draw pass.
     */
    fun setShouldDrawImage(shouldDraw: Boolean) {
        shouldDrawImage = shouldDraw
    }
}
