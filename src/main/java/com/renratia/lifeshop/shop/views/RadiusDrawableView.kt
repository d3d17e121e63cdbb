package com.renratia.lifeshop.shop.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import com.renratia.lifeshop.R

/**
 * View that contains a radius drawable
 *
 * All rounded corners get the same radius.
 */
class RadiusDrawableView : View {
    /**
     * The radius for the corner(s)
     */
    var radius : Int = 0
        set(r: Int) {
                field = r
        }

    /**
     * Round the top left corner?
     */
    var topLeft : Boolean = false
    /**
     * Round the top right corner?
     */
    var topRight : Boolean = false
    /**
     * Round the bottom right corner?
     */
    var bottomRight : Boolean = false
    /**
     * Round the bottom left corner?
     */
    var bottomLeft : Boolean = false

    /**
     * Resource id of the bitmap to draw
     */
    private var drawableId : Int = R.drawable.blank

    /**
     * Assigned in initialize(), which both the three- and four-argument constructors call, so
     * onMeasure can read it.
     */
    lateinit var preferredSize : Rect

    private fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int = 0) {

        // Attributes are read once at construction; the array is recycled in finally even if a
        // read throws.
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.RadiusDrawableView, defStyleAttr, defStyleRes)
        try {
            drawableId = typedArray.getResourceId(R.styleable.RadiusDrawableView_drawableId, R.drawable.blank)
            // A default passed to getDimensionPixelSize is used as is, so this is 12 pixels, not
            // 12dp.
            radius = typedArray.getDimensionPixelSize(R.styleable.RadiusDrawableView_radius, 12)
            topLeft = typedArray.getBoolean(R.styleable.RadiusDrawableView_topLeft, false)
            topRight = typedArray.getBoolean(R.styleable.RadiusDrawableView_topRight, false)
            bottomRight = typedArray.getBoolean(R.styleable.RadiusDrawableView_bottomRight, false)
            bottomLeft = typedArray.getBoolean(R.styleable.RadiusDrawableView_bottomLeft, false)
        } finally {
            typedArray.recycle()
        }

        // drawableId must name a resource that decodes to a bitmap; decodeResource returns null
        // otherwise, and the next line needs its size.
        val bm = BitmapFactory.decodeResource(context.resources, drawableId)

        // The bitmap's pixel size is kept with left and top at 0, so right and bottom act as width
        // and height in onMeasure.
        preferredSize = Rect(0, 0, bm.width, bm.height)

        // The drawable copies radius and the corner flags now; later changes to those properties
        // do not reach it.
        background = RadiusDrawable(bm,
                radius.toFloat(),
                topLeft,
                topRight,
                bottomRight,
                bottomLeft)

    }

    /**
     * Fits the desired size to the parent's measure spec.
     */
    private fun measureDimension(desiredSize: Int, measureSpec: Int): Int {
        var result: Int
        val specMode = View.MeasureSpec.getMode(measureSpec)
        val specSize = View.MeasureSpec.getSize(measureSpec)

        if (specMode == View.MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize
        } else if (specMode == View.MeasureSpec.AT_MOST) {
            // The child can be as large as it wants up to the specified size.
            result = Math.min(specSize, desiredSize)
        } else {
            // The parent has not imposed any constraint on the child.
            result = desiredSize
        }

        return result
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, a 200x100 bitmap with 8px padding on every side asks for 216x116.
        val desiredWidth = preferredSize.right + paddingLeft + paddingRight
        val desiredHeight = preferredSize.bottom + paddingTop + paddingBottom


        val width = measureDimension(desiredWidth, widthMeasureSpec)
        val height = measureDimension(desiredHeight, heightMeasureSpec)


        setMeasuredDimension(width, height)
    }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }


    companion object {
        val TAG = RadiusDrawableView::class.java.simpleName
    }
}
