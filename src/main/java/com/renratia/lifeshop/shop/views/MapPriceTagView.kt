/*
 * Draws a price tag for a map: a row holding a label and an image button, placed in one of four
 * corners, with a white line drawn from the centre of the button out at a diagonal. onMeasure
 * sizes the view as the row plus the line's horizontal and vertical span. onLayout re-measures the
 * row within that size, works out the line's endpoints and pins the row to its corner, and onDraw
 * paints the line beneath the children. setPriceTagData changes the corner, label and look,
 * reorders the row so the button faces the line, and requests a new layout, which recomputes the
 * line. Clicks on the button reach the listener as the button's centre in window coordinates.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renratia.lifeshop.R
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.utils.logDebug
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class MapPriceTagView : FrameLayout {

    companion object Companion {
        val TAG = MapPriceTagView::class.java.simpleName
    }

    /**
     * Both constructors end in initialize, which inflates the children; the lateinit fields below
     * stay unset until it returns.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Length in pixels of the diagonal line, read from a dimension in initialize; zero until then.
     */
    private var linelength = 0
    private var priceTagListener: PriceTagListener? = null
    /**
     * Chooses the corner the row sits in and the direction the line runs; TOP_LEFT unless the
     * angle attribute or setPriceTagData sets another.
     */
    private var pricetagRotation = PriceTagRotation.TOP_LEFT
    private var label = ""
    private var state = IAPState.none

    /**
     * Holds the start point in left/top and the end point in right/bottom, not a sorted rectangle:
     * for the right-hand corners right is less than left, and for the bottom corners bottom is
     * less than top.
     */
    var lineCoordinates = RectF(0f, 0f,0f,0f)
    lateinit var pricetagLayout: LinearLayout
    lateinit var textView: TextView
    lateinit var imageView: ImageView
    /**
     * Stroke width is set in initialize from a dimension resource.
     */
    var paint = Paint().apply {
        this.flags = Paint.ANTI_ALIAS_FLAG
        this.color = Color.WHITE
    }

    /**
     * Gives the line's extent at a fixed 45°. onMeasure only uses its width and height, which
     * match the extent at 135°, 225° and 315° too, since cosine and sine have the same magnitude
     * at all four angles. With a line length of 100 both come to about 70.7.
     */
    private fun calculateLineRect(): RectF {
        val rotationRadians = Math.toRadians(45.0).toFloat()

        return RectF(
                0f,
                0f,
                linelength * cos(rotationRadians),
                linelength * sin(rotationRadians)
        )
    }

    /**
     * For a desired 170 under AT_MOST 150 the result is 150; under UNSPECIFIED it stays 170.
     */
    private fun measureDimension(desiredSize: Int, measureSpec: Int): Int {
        val mode = View.MeasureSpec.getMode(measureSpec)
        val size = View.MeasureSpec.getSize(measureSpec)

        return when (mode) {
            // Must be this size
            View.MeasureSpec.EXACTLY -> size
            // Can't be bigger than...
            View.MeasureSpec.AT_MOST -> min(size, desiredSize)
            // Be whatever you want
            else -> desiredSize
        }
    }

    /**
     * Because screen y grows downward, 45° points down and right, away from a top-left row, 135°
     * down and left, 225° up and left, and 315° up and right.
     */
    private fun rotation(): Double {
        val ret = when (pricetagRotation) {
            PriceTagRotation.TOP_RIGHT -> 135
            PriceTagRotation.BOTTOM_RIGHT -> 225
            PriceTagRotation.TOP_LEFT -> 45
            PriceTagRotation.BOTTOM_LEFT -> 315
        }

        return Math.toRadians(ret.toDouble())
    }

    /**
     * Puts the line's start at the centre of the image button for the row's corner, using sizes
     * from the latest measure, so it must run after pricetagLayout has been measured; onLayout
     * calls it right after doing so.
     */
    private fun updateLineCoordinates() {

        val rotationRadians = rotation().toFloat()
        val left: Int
        val right: Int
        val top: Int

        when (pricetagRotation) {
            // For right-hand corners setPriceTagData puts the button first, so start x is the
            // row's left edge plus half the button width. Example: view 170 wide, row 120, button
            // 40 gives 50 + 20 = 70.
            PriceTagRotation.TOP_RIGHT -> {
                left = measuredWidth - pricetagLayout.measuredWidth
                right = imageView.measuredWidth / 2
            }
            PriceTagRotation.BOTTOM_RIGHT -> {
                left = measuredWidth - pricetagLayout.measuredWidth
                right = imageView.measuredWidth / 2
            }
            PriceTagRotation.TOP_LEFT -> {
                // For left-hand corners the button is the last child, so its centre lies half a
                // button width in from the row's right edge; both start and end paddings are added
                // to x.
                left =  pricetagLayout.measuredWidth - imageView.measuredWidth / 2 + paddingStart
                right = paddingEnd
            }
            PriceTagRotation.BOTTOM_LEFT -> {
                left = pricetagLayout.measuredWidth - imageView.measuredWidth / 2 + paddingStart
                right = paddingEnd
            }
        }

        when (pricetagRotation) {
            PriceTagRotation.TOP_RIGHT -> {
                // Top corners start half a button height down plus both vertical paddings; bottom
                // corners start half a button height up from the bottom edge, with no padding.
                top = imageView.measuredHeight / 2 + paddingTop + paddingBottom
            }
            PriceTagRotation.TOP_LEFT -> {
                top = imageView.measuredHeight / 2 + paddingTop + paddingBottom
            }
            PriceTagRotation.BOTTOM_RIGHT -> {
                top = measuredHeight - imageView.measuredHeight / 2
            }
            PriceTagRotation.BOTTOM_LEFT -> {
                top = measuredHeight - imageView.measuredHeight / 2
            }
        }

        // The end point lies length times cos and length times sin from the start; TOP_RIGHT with
        // start x 70 and length 100 ends near x = 70 − 70.7.
        val startX = left + right.toFloat()
        val startY = top.toFloat()
        lineCoordinates = RectF(
                startX,
                startY,
                startX + linelength * cos(rotationRadians),
                startY + linelength * sin(rotationRadians))
    }

    fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int = 0) {
        // A ViewGroup skips onDraw by default, so without this the line would not be drawn;
        // clipping is turned off as well.
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false

        // retrieve attributes
        attrs?.let {
            val a = context.theme.obtainStyledAttributes(it, R.styleable.MapPriceTagView, defStyleAttr, 0)

            try {
                label = a.getString(R.styleable.MapPriceTagView_priceLabel).orEmpty()
                // Values 2, 3 and 4 choose the other corners; 1, a missing attribute or any other
                // number gives TOP_LEFT.
                pricetagRotation = when (a.getInt(R.styleable.MapPriceTagView_angle, 1)) {
                    2 -> PriceTagRotation.TOP_RIGHT
                    3 -> PriceTagRotation.BOTTOM_LEFT
                    4 -> PriceTagRotation.BOTTOM_RIGHT
                    else -> PriceTagRotation.TOP_LEFT
                }

            } finally {
                // The TypedArray is recycled even if reading it throws.
                a.recycle()
            }
        }

        // init view
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaches the inflated layout to this view; the casts below expect its root to be a
        // LinearLayout holding a TextView then a ScaleableImageButton, and throw
        // ClassCastException otherwise.
        inflater.inflate(R.layout.pricetag, this, true)

        pricetagLayout = getChildAt(0) as LinearLayout
        textView = pricetagLayout.getChildAt(0) as TextView
        imageView = pricetagLayout.getChildAt(1) as ScaleableImageButton

        imageView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // The button's top-left in the window plus half its measured size gives its
                // centre; nothing is sent when no listener is set.
                val location = IntArray(2)
                imageView.getLocationInWindow(location)

                priceTagListener?.onPriceTagClick(
                        location[0].toFloat() + imageView.measuredWidth / 2,
                        location[1].toFloat() + imageView.measuredHeight / 2)
            }
        })

        // init model
        textView.text = label

        // config line
        linelength = resources.getDimensionPixelSize(R.dimen.pricetag_line_length)
        paint.strokeWidth = resources.getDimensionPixelSize(R.dimen.pricetag_line_width).toFloat()

        // Asks for a redraw and a new measure so the sizes read above take effect.
        invalidate()
        requestLayout()
    }

    override fun onDraw(canvas: Canvas?) {

        if(canvas == null) {
            logDebug(TAG, "onDraw() -> Canvas null? Aborting....")
            return
        }

        // The line is drawn here, before the children are drawn in dispatchDraw, so the row covers
        // the line where they overlap.
        canvas.drawLine(
                lineCoordinates.left,
                lineCoordinates.top,
                lineCoordinates.right,
                lineCoordinates.bottom,
                paint)

        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // The row is measured again with at most this view's own measured size, so
        // updateLineCoordinates and the layout calls below see sizes that fit inside it.
        pricetagLayout.measure(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST))

        updateLineCoordinates()

        when (pricetagRotation) {
            PriceTagRotation.TOP_LEFT -> {
                // Each case pins the row at its measured size to the edges of its corner, the same
                // edges updateLineCoordinates measures the start point from.
                pricetagLayout.layout(
                        0,
                        0,
                        pricetagLayout.measuredWidth,
                        pricetagLayout.measuredHeight)
            }
            PriceTagRotation.TOP_RIGHT -> {
                pricetagLayout.layout(
                        measuredWidth - pricetagLayout.measuredWidth,
                        0,
                        measuredWidth,
                        pricetagLayout.measuredHeight)
            }
            PriceTagRotation.BOTTOM_LEFT -> {
                pricetagLayout.layout(
                        0,
                        measuredHeight - pricetagLayout.measuredHeight,
                        pricetagLayout.measuredWidth,
                        measuredHeight)
            }
            PriceTagRotation.BOTTOM_RIGHT -> {
                pricetagLayout.layout(
                        measuredWidth - pricetagLayout.measuredWidth,
                        measuredHeight - pricetagLayout.measuredHeight,
                        measuredWidth,
                        measuredHeight)
            }
        }
    }

    /**
     * The desired width is the row width plus the line's horizontal span, less half a button width
     * since the line starts at the button's centre, plus both paddings; the height is found the
     * same way. Example: row 120, button 40, length 100, no padding gives 120 + 70.7 − 20 = 170.7,
     * taken as 170.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        // make sure children are measured
        pricetagLayout.measure(widthMeasureSpec, heightMeasureSpec)

        // calculate rects
        val lineRect = calculateLineRect()
        val imageWidth = max(lineRect.left, lineRect.right) - min(lineRect.left, lineRect.right) - imageView.measuredWidth / 2
        val pricTagWidth = pricetagLayout.measuredWidth +  imageWidth + paddingStart + paddingEnd
        val imageHeight = max(lineRect.bottom, lineRect.top) - min(lineRect.bottom, lineRect.top) - imageView.measuredHeight / 2
        val pricTagHeight = pricetagLayout.measuredHeight +  imageHeight + paddingTop + paddingBottom

        setMeasuredDimension(
                measureDimension(pricTagWidth.toInt(), widthMeasureSpec),
                measureDimension(pricTagHeight.toInt(), heightMeasureSpec))

    }

    /**
     * Passing null stops click reports.
     */
    fun setPriceTagClickedListener(listener: PriceTagListener?) {
        priceTagListener = listener
    }

    /**
     * Applies a new corner, label and state; it reads textView and imageView, so it must not run
     * before initialize.
     */
    fun setPriceTagData(rot: PriceTagRotation, formattedPrice: String,
                        newState: IAPState, screenType: ScreenType) {
        pricetagRotation = rot
        label = formattedPrice
        textView.text = formattedPrice

        // Each listed state sets the label's visibility, the button background and its icon; any
        // other state leaves all three as they were.
        when (newState) {
            IAPState.locked -> {
                // In the locked state the text is only shown on tablets.
                textView.visibility = if (screenType == ScreenType.TABLET){
                    VISIBLE
                }else{
                    GONE
                }
                val background = ContextCompat.getDrawable(context, R.drawable.map_pricetag_background)
                imageView.background = background
                imageView.setImageResource(R.drawable.plus_micro_icon)
            }
            IAPState.unlocked -> {
                textView.visibility = GONE
                val background = ContextCompat.getDrawable(context, R.drawable.map_checkbox_background)
                imageView.background = background
                imageView.setImageResource(R.drawable.owned_icon)
            }
            IAPState.redeemable -> {
                textView.visibility = GONE
                val background = ContextCompat.getDrawable(context, R.drawable.map_redeem_update_background)
                imageView.background = background
                imageView.setImageResource(R.drawable.plus_micro_icon)
            }
            IAPState.needsupdate -> {
                textView.visibility = GONE
                val background = ContextCompat.getDrawable(context, R.drawable.map_redeem_update_background)
                imageView.background = background
                imageView.setImageResource(R.drawable.update_small_icon)
            }
            else -> {}
        }

        // change order for pricetag
        if(pricetagLayout.childCount > 0) {
            // Both children are removed and added back in the order for the new side, keeping
            // their layout params, so the button sits on the side of the row that faces the line.
            pricetagLayout.removeAllViews()
        }
        if (pricetagRotation == PriceTagRotation.TOP_RIGHT ||
            pricetagRotation == PriceTagRotation.BOTTOM_RIGHT) {
            // The margin of the other side, from an earlier rotation, is cleared.
            (imageView.layoutParams as LinearLayout.LayoutParams).marginStart = 0
            (imageView.layoutParams as LinearLayout.LayoutParams).marginEnd = resources.getDimensionPixelSize(R.dimen.pricetag_view_margin)
            pricetagLayout.addView(imageView)
            pricetagLayout.addView(textView)
        } else {
            (imageView.layoutParams as LinearLayout.LayoutParams).marginEnd = 0
            (imageView.layoutParams as LinearLayout.LayoutParams).marginStart = resources.getDimensionPixelSize(R.dimen.pricetag_view_margin)
            pricetagLayout.addView(textView)
            pricetagLayout.addView(imageView)
        }
        (pricetagLayout.layoutParams as LayoutParams).gravity = Gravity.NO_GRAVITY

        // refresh layouts
        textView.invalidate()
        // requestLayout on a child travels up to this view as well, so onMeasure and onLayout run
        // again and the line is recomputed for the new corner.
        textView.requestLayout()
        imageView.invalidate()
        imageView.requestLayout()
        pricetagLayout.invalidate()
        pricetagLayout.requestLayout()
    }



}
