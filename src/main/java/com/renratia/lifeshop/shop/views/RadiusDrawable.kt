/*
 * Draws a bitmap inside a rectangle outline whose four corners are each rounded or square. The
 * init block puts the bitmap in a BitmapShader on an anti-aliased paint. onBoundsChange sizes
 * mRect to the bounds, and each draw rebuilds the outline path from mRect and fills it with that
 * paint. Alpha and color filter go straight to the paint.
 */
package com.renratia.lifeshop.shop.views

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Rounded drawable, that clasps to a bitmap that is sent in
 */
class RadiusDrawable(bitmap: Bitmap,
        private val mCornerRadius: Float,
        private val topLeft: Boolean,
        private val topRight: Boolean,
        private val bottomRight: Boolean,
        private val bottomLeft: Boolean) : Drawable() {
    /**
     * The rectangle's top-left stays at 0,0, and only its width and height follow the bounds.
     */
    private val mRect = RectF()
    private val mBitmapShader: BitmapShader

    /**
     * Paint instance is passed to draw()
     */
    private val mPaint : Paint

    /**
     * Traces the outline clockwise with relative moves. A rounded corner is one quadratic curve
     * spanning rx by ry, and a square corner is two straight segments of the same size. Either way
     * each side totals the full width or height.
     */
    private fun drawRoundRect(rect: RectF): Path {

        // A negative radius becomes 0, which yields square corners.
        var rx = Math.max(mCornerRadius, 0f)
        var ry = Math.max(mCornerRadius, 0f)

        var bodyHeight : Float
        var bodyWidth : Float

        val path = Path()

        // Corners should not be larger than half the body height/width
        var maxHorizontalCorner = rect.width() / 2f
        // For example, a 40x100 rect with radius 30 gives rx 20 and ry 30, so bodyWidth is 0 and
        // bodyHeight is 40.
        if (rx > maxHorizontalCorner) {
            rx = maxHorizontalCorner
        }
        var maxVerticalCorner = rect.height() / 2f
        if (ry > maxVerticalCorner) {
            ry = maxVerticalCorner
        }
        bodyHeight = rect.height() - 2 * ry
        bodyWidth = rect.width() - 2 * rx
        // Clockwise, from upper left
        // Start at upper left
        if (topLeft) {
            path.moveTo(rect.left, rect.top + ry)
            path.rQuadTo(0f, -ry, rx, -ry) // top-left corner
            path.rLineTo(bodyWidth, 0f)
        } else {
            path.moveTo(rect.left, rect.top)
            path.rLineTo(bodyWidth + rx, 0f)
        }
        if (topRight) {
            path.rQuadTo(rx, 0f, rx, ry) // top-right corner
            path.rLineTo(0f, bodyHeight)
        } else {
            path.rLineTo(rx, 0f)
            path.rLineTo(0f, bodyHeight + ry)
        }
        if (bottomRight) {
            path.rQuadTo(0f, ry, -rx, ry) // bottom-right corner
            path.rLineTo(-bodyWidth, 0f)
        } else {
            path.rLineTo(0f, ry)
            path.rLineTo(-bodyWidth - rx, 0f)
        }
        if (bottomLeft) {
            path.rQuadTo(-rx, 0f, -rx, -ry) // bottom-left corner
            path.rLineTo(0f, -bodyHeight)
        } else {
            path.rLineTo(-rx, 0f)
            path.rLineTo(0f, -bodyHeight - ry)
        }
        // A square top-left starts at the very corner, while the left edge above ends ry below the
        // top, so this closes that gap.
        if (!topLeft) {
            path.rLineTo(0f, -ry)
        }
        path.close()
        return path
    }

    override fun draw(canvas: Canvas) {
        canvas.drawPath(drawRoundRect(mRect), mPaint)
    }

    override fun getOpacity(): Int {
        return PixelFormat.TRANSLUCENT
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        mRect[0f, 0f, bounds.width().toFloat()] = bounds.height().toFloat()
    }

    override fun setAlpha(alpha: Int) {
        mPaint.alpha = alpha
    }

    override fun setColorFilter(cf: ColorFilter?) {
        mPaint.colorFilter = cf
    }

    companion object {
        private val TAG = RadiusDrawable::class.java.simpleName
    }

    /**
     * Creates a new Round Drawable
     *
     * @param mCornerRadius The radius in pixels of the corners of the rectangle shape
     * @param bitmap       The bitmap to draw
     */
    init {

        mPaint = Paint()
        mPaint.isAntiAlias = true
        // The shader maps bitmap pixels unscaled from the origin. CLAMP repeats the edge pixels
        // wherever the path is larger than the bitmap.
        mBitmapShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        mPaint.shader = mBitmapShader
    }
}
