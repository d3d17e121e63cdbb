/*
 * Draws a TextView as a sign: a filled and outlined rounded rectangle with four small circles
 * ("nails") near its corners, and its text drawn twice, first stroked in the stroke color and then
 * filled in the text color, for outlined lettering. During construction, styled attributes set the
 * colors, stroke width, corner radius and nail size, and onMeasure fits the outline and nail
 * rectangles to the measured size. While the text is drawn twice, freeze locks the compound
 * paddings and drops invalidate and requestLayout calls, so the setTextColor calls made inside
 * onDraw do not schedule a redraw or relayout. Once a listener is set, the view handles its own
 * touches: it scales up on press and back down on release, cancel or a drag outside, and it
 * reports the raw touch position only after the release animation ends.
 */
package com.renratia.lifeshop.shop.views

import android.annotation.TargetApi
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.TextView

import com.renratia.lifeshop.R
import com.renratia.lifeshop.utils.logDebug

class MapSignView : TextView, View.OnTouchListener {

    /**
     * Only defaultColor of this and strokeColor is read, so other colors in a state list never
     * show.
     */
    var backgroundColor: ColorStateList = ColorStateList.valueOf(Color.parseColor("#FF0000"))
    var strokeColor: ColorStateList = ColorStateList.valueOf(Color.parseColor("#00FF00"))
    /**
     * Pixels; with no attrs it stays 0, which Paint treats as a hairline stroke.
     */
    var strokeWidth = 0
    var cornerRadius = 0f
    /**
     * Applies only to the press animation; animateUp uses a fixed 100 ms.
     */
    val scaleDuration : Long = 150
    /**
     * Scale factor around the center, so a 200 px wide sign appears 230 px wide while pressed.
     */
    var scaleTo = 1.15f
    var interpolator: OvershootInterpolator? = null
    private var listener: MapSignViewListener? = null
    /**
     * Set once the gesture is released or dragged out, so ACTION_UP and ACTION_MOVE each run
     * animateUp at most once per gesture.
     */
    private var isOutside = false
    private var frozen = false

    var nailInset = 6f
    var nailRadius = 4f
    var rect = RectF(0f, 0f, 0f, 0f)
    /**
     * Its four corners are the nail centers, set in onMeasure; for a 200x80 view with inset 20
     * they are (20,20), (180,20), (20,60) and (180,60).
     */
    var nailRect = RectF(nailInset, nailInset, nailInset, nailInset)
    /**
     * Assigned in the init block; it fills each nail before its outline is drawn on top.
     */
    private val whitePaint: Paint
    var nailStrokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.RED
        isAntiAlias = true
    }

    var strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        color = Color.RED
        isAntiAlias = true
    }

    var strokeText = TextPaint(strokePaint).apply {
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    var backgroundPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.YELLOW
        isAntiAlias = true
    }

    /**
     * Captured at the end of initialize from the text paint before onDraw changes it.
     */
    var regularStroke = 0f
    /**
     * onDraw passes this to setTextColor before the fill pass, so the text color held at
     * initialization is used for the filled text.
     */
    var regularColor = 0


    constructor(context: Context) : this(context, null)

    /**
     * The shorter constructors pass defStyleAttr 0 down to the three-argument one, which calls
     * initialize with defStyleRes 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)


    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr, 0)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }


    /**
     * Kotlin runs this block after the super call and before each secondary constructor body, so
     * whitePaint exists before initialize runs.
     */
    init {
        whitePaint =  Paint().apply {
            style = Paint.Style.FILL
            color = Color.WHITE
            isAntiAlias = true
        }
    }


    private fun initialize(context: Context, attrs: AttributeSet?, defStyle: Int, style: Int) {
        if (attrs != null) {
            // Values come from attrs, then the default style attribute, then the default style
            // resource.
            val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.MapSignView, defStyle, style)
            try {
                backgroundColor = typedArray.getColorStateList(R.styleable.MapSignView_mapBackgroundColor) ?: ColorStateList.valueOf(Color.parseColor("#FF0000"))
                strokeColor = typedArray.getColorStateList(R.styleable.MapSignView_mapStrokeColor) ?: ColorStateList.valueOf(Color.parseColor("#00FF00"))
                // These defaults are raw pixels, not dp: 4 px for the stroke, 20 px inset, 6 px
                // nail radius.
                strokeWidth = typedArray.getDimensionPixelSize(R.styleable.MapSignView_mapStrokeWidth, 4)
                cornerRadius = typedArray.getDimensionPixelSize(R.styleable.MapSignView_mapCornerRadius, 0).toFloat()
                nailInset = typedArray.getDimensionPixelSize(R.styleable.MapSignView_mapNailInset, 20).toFloat()
                nailRadius = typedArray.getDimensionPixelSize(R.styleable.MapSignView_mapNailRadius, 6).toFloat()
            } finally {
                // Done in finally, so the TypedArray is returned even if a read throws.
                typedArray.recycle()
            }
            setWillNotDraw(false)
        }

        isAllCaps = true

        strokePaint.color = strokeColor.defaultColor
        strokePaint.strokeWidth = strokeWidth.toFloat()

        nailStrokePaint.color = strokeColor.defaultColor
        // Nails use half the sign's stroke, so a 4 px border gives 2 px nail outlines.
        nailStrokePaint.strokeWidth = strokeWidth * 0.5f

        strokeText.textSize = textSize
        strokeText.color = strokeColor.defaultColor
        strokeText.baselineShift = paint.baselineShift
        strokeText.bgColor = paint.bgColor
        strokeText.density = paint.density
        strokeText.drawableState = paint.drawableState
        strokeText.linkColor = paint.linkColor
        strokeText.strokeWidth = strokeWidth.toFloat()

        // Only the fill color comes from backgroundColor; the outline is drawn by strokePaint.
        backgroundPaint.color = backgroundColor.defaultColor
        backgroundPaint.strokeWidth = 1f

        regularStroke = paint.strokeWidth
        regularColor = textColors.defaultColor

        logDebug(TAG, "Initializing MapSignView with bgcolor: $backgroundColor, stroke color: $strokeColor, width: $strokeWidth, radius: $cornerRadius")
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Left and top stay 0, so the rectangle matches the view bounds and the outer half of the
        // centered stroke falls outside them.
        rect.right = measuredWidth.toFloat()
        rect.bottom = measuredHeight.toFloat()

        nailRect.left = nailInset
        nailRect.top = nailInset
        nailRect.right = measuredWidth - nailInset
        nailRect.bottom = measuredHeight - nailInset
    }

    var textBounds = Rect()

    /**
     * Holds one element until freeze refills it; frozen becomes true only after the refill, so the
     * getters never index past it.
     */
    private var lockedCompoundPadding = intArrayOf(0)

    // Locks the compound paddings and suppresses layout/invalidation while the text is drawn twice
    fun freeze () {
        // Order start, end, top, bottom; both text passes then lay out against the same paddings.
        lockedCompoundPadding = intArrayOf(
                compoundPaddingStart,
                compoundPaddingEnd,
                compoundPaddingTop,
                compoundPaddingBottom)
        frozen = true
    }

    fun unfreeze () {
        frozen = false
    }

    /**
     * While frozen, each compound padding getter returns the locked value instead of recomputing
     * it.
     */
    override fun getCompoundPaddingBottom(): Int = if(!frozen)  super.getCompoundPaddingBottom() else lockedCompoundPadding[3]

    override fun getCompoundPaddingEnd(): Int = if(!frozen)  super.getCompoundPaddingEnd() else lockedCompoundPadding[1]

    override fun getCompoundPaddingLeft(): Int = if(!frozen)  super.getCompoundPaddingLeft() else lockedCompoundPadding[0]

    override fun getCompoundPaddingRight(): Int = if(!frozen)  super.getCompoundPaddingRight() else lockedCompoundPadding[1]

    override fun getCompoundPaddingStart(): Int = if(!frozen)  super.getCompoundPaddingStart() else lockedCompoundPadding[0]

    override fun getCompoundPaddingTop(): Int = if(!frozen)  super.getCompoundPaddingTop() else lockedCompoundPadding[2]

    override fun onDraw(canvas: Canvas?) {
        canvas?: return

        // Fill first, then outline, so the border sits over the fill.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, backgroundPaint)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint)

        // Each nail is filled white and then outlined, in the order top-left, top-right,
        // bottom-left, bottom-right.
        canvas.drawCircle(nailRect.left, nailRect.top, nailRadius, whitePaint)
        canvas.drawCircle(nailRect.left, nailRect.top, nailRadius, nailStrokePaint)
        canvas.drawCircle(nailRect.right, nailRect.top, nailRadius, whitePaint)
        canvas.drawCircle(nailRect.right, nailRect.top, nailRadius, nailStrokePaint)
        canvas.drawCircle(nailRect.left, nailRect.bottom, nailRadius, whitePaint)
        canvas.drawCircle(nailRect.left, nailRect.bottom, nailRadius, nailStrokePaint)
        canvas.drawCircle(nailRect.right, nailRect.bottom, nailRadius, whitePaint)
        canvas.drawCircle(nailRect.right, nailRect.bottom, nailRadius, nailStrokePaint)

        // Must come before setTextColor, which would otherwise invalidate the view from inside
        // onDraw.
        freeze()

        // Stroke
        setTextColor(strokeColor)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth.toFloat()
        paint.color = strokeColor.defaultColor
        // First pass: the text as a stroked outline of strokeWidth.
        super.onDraw(canvas)

        // Fill
        setTextColor(regularColor)
        paint.color = textColors.defaultColor
        // Second pass fills the glyphs over the outline, leaving the outer part of the stroke
        // visible as the border.
        paint.strokeWidth = 1f
        paint.style = Paint.Style.FILL
        super.onDraw(canvas)

        // Invalidations requested while frozen are dropped, not replayed.
        unfreeze()
    }

    /**
     * Always returns true, so the view keeps receiving MOVE and UP for the gesture it started.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                isOutside = false
                v?.let {
                    // Pivot 0.5 relative to self scales from the center.
                    val scaleA = ScaleAnimation(1f, scaleTo, 1f, scaleTo, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                    scaleA.duration = scaleDuration
                    // fillAfter keeps the enlarged size until the release animation replaces it.
                    scaleA.fillAfter = true
                    scaleA.interpolator = interpolator ?: scaleA.interpolator

                    v.startAnimation(scaleA)
                }
            }
            // A click is reported only if the finger never left the view; rawX and rawY are screen
            // coordinates.
            MotionEvent.ACTION_UP -> {
                if (!isOutside) {
                    isOutside = true
                    animateUp(v, true, event.rawX, event.rawY)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (!isOutside) {
                    v?.run {
                        // event.x and event.y are local, so with width 200 an x of -3 or 201
                        // counts as outside and shrinks the view without a click.
                        if ((event.x < 0 || event.x > width || event.y < 0 || event.y > height)) {
                            isOutside = true
                            animateUp(v)
                        }
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // Shrinks without a click; isOutside is reset by the next ACTION_DOWN.
                animateUp(v)
            }
            MotionEvent.ACTION_OUTSIDE -> {
                isOutside = true
            }
        }

        return true
    }

    /**
     * Plays the shrink from scaleTo back to 1 and, only when performClick is true, attaches a
     * listener that reports x and y.
     */
    private fun animateUp(v: View?, performClick: Boolean = false, x: Float = 0f, y: Float = 0f) {
        val listener = if (performClick) {
            object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {}

                /**
                 * The click reaches the listener only when the 100 ms shrink finishes.
                 */
                override fun onAnimationEnd(animation: Animation?) = handleClick(x, y)

                override fun onAnimationStart(animation: Animation?) {}
            }
        } else {
            null
        }

        // With a null view there is no animation, so no click is reported.
        v?.let {
            val scaleA = ScaleAnimation(scaleTo, 1f, scaleTo, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            scaleA.duration = 100
            scaleA.fillAfter = true
            scaleA.interpolator = interpolator ?: scaleA.interpolator
            scaleA.setAnimationListener(listener)

            it.startAnimation(scaleA)
        }
    }

    private fun handleClick(x: Float, y: Float) {
        listener?.onMapSignViewClick(x, y)
    }

    /**
     * Clearing the listener leaves the touch listener attached, so presses still animate while
     * handleClick finds no listener.
     */
    fun setMapSignViewListener(listener: MapSignViewListener?) {
        this.listener = listener
        if (this.listener != null) {
            // Tension 1.2 lets the scale briefly pass its target before settling.
            interpolator = OvershootInterpolator(1.2f)
            setOnTouchListener(this)
        } else {
            interpolator = null
        }
    }

    /**
     * This and the overloads below do nothing while frozen and forward to View otherwise.
     */
    override fun invalidate() {
        if(!frozen) super.invalidate()
    }

    override fun invalidate(l: Int, t: Int, r: Int, b: Int) {
        if(!frozen) super.invalidate(l, t, r, b)
    }

    override fun invalidate(dirty: Rect?) {
        if(!frozen) super.invalidate(dirty)
    }

    override fun postInvalidate() {
        if(!frozen) super.postInvalidate()
    }

    override fun postInvalidate(left: Int, top: Int, right: Int, bottom: Int) {
        if(!frozen) super.postInvalidate(left, top, right, bottom)
    }

    override fun postInvalidateDelayed(delayMilliseconds: Long) {
        if(!frozen) super.postInvalidateDelayed(delayMilliseconds)
    }

    override fun postInvalidateDelayed(delayMilliseconds: Long, left: Int, top: Int, right: Int, bottom: Int) {
        if(!frozen) super.postInvalidateDelayed(delayMilliseconds, left, top, right, bottom)
    }

    /**
     * Also suppressed while frozen, so changes made during the double draw do not trigger a layout
     * pass.
     */
    override fun requestLayout() {
        if(!frozen) super.requestLayout()
    }



    companion object {
        /**
         * Tag passed to logDebug in initialize.
         */
        private val TAG = MapSignView::class.java.simpleName
    }

}
