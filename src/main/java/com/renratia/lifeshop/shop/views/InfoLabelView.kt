/*
 * Shows up to three icon-and-count pairs for districts, locations and characters in one horizontal
 * row. Counts come first from XML attributes in initialize and later from an InfoLabelViewModel
 * through setInfo. Both paths end in update, which shows a pair only when its count is positive
 * and collapses it otherwise. Initialize inflates the row's layout into this view and binds the
 * six child views by position, so update must not run before that binding.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.InfoLabelViewModel

class InfoLabelView : LinearLayout {

    companion object {
        val TAG = InfoLabelView::class.java.simpleName
    }

    lateinit var districtsIcon: ImageView
    lateinit var districtsView: TextView
    lateinit var locationsIcon: ImageView
    lateinit var locationsView: TextView
    lateinit var characterIcon: ImageView
    lateinit var characterView: TextView
    /**
     * Counts read by update, where zero or a negative value hides the matching pair. They stay 0
     * when the view is built without attributes, so the whole row starts hidden until setInfo is
     * called.
     */
    var districts: Int = 0
    var locations: Int = 0
    var characters: Int = 0
    var fontsize: Int = 0

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        initialize(context, attrs, defStyle)
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Hidden pairs use GONE rather than INVISIBLE so they take no width. For example, districts 3,
     * locations 0 and characters 7 show "3" and "7" side by side with no gap. Text and visibility
     * changes can change the row's width, which is why the method ends by asking for both a redraw
     * and a new layout.
     */
    private fun update() {
        if (districts > 0) {
            districtsView.text = districts.toString()
            districtsView.visibility = View.VISIBLE
            districtsIcon.visibility = View.VISIBLE
        } else {
            districtsIcon.visibility = View.GONE
            districtsView.visibility = View.GONE
        }

        if (locations > 0) {
            locationsView.text = locations.toString()
            locationsView.visibility = View.VISIBLE
            locationsIcon.visibility = View.VISIBLE
        } else {
            locationsIcon.visibility = View.GONE
            locationsView.visibility = View.GONE
        }

        if (characters > 0) {
            characterView.text = characters.toString()
            characterView.visibility = View.VISIBLE
            characterIcon.visibility = View.VISIBLE
        } else {
            characterIcon.visibility = View.GONE
            characterView.visibility = View.GONE
        }

        invalidate()
        requestLayout()
    }

    fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        if (attrs != null) {
            // The values are copied out before the finally block recycles the TypedArray, since it
            // must not be read after recycling.
            val styledAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.InfoLabelView, defStyleAttr, defStyleRes)

            try {
                this.districts = styledAttrs.getInteger(R.styleable.InfoLabelView_districts, 0)
                this.locations = styledAttrs.getInteger(R.styleable.InfoLabelView_locations, 0)
                this.characters = styledAttrs.getInteger(R.styleable.InfoLabelView_characters, 0)
                this.fontsize = styledAttrs.getDimensionPixelSize(R.styleable.InfoLabelView_fontsize, 12)
            } finally {
                styledAttrs.recycle()
            }
        }

        this.orientation = LinearLayout.HORIZONTAL
        this.gravity = Gravity.CENTER_VERTICAL

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Attaching to this view makes the inflated views its direct children, and the positional
        // casts below rely on that. A layout with a different order or fewer children fails with a
        // cast exception.
        inflater.inflate(R.layout.info_label_view, this, true)

        // The layout's children alternate icon / count for districts, locations and characters
        districtsIcon = getChildAt(0) as ImageView
        districtsView = getChildAt(1) as TextView
        locationsIcon = getChildAt(2) as ImageView
        locationsView = getChildAt(3) as TextView
        characterIcon = getChildAt(4) as ImageView
        characterView = getChildAt(5) as TextView

        update()
    }

    fun setInfo(info: InfoLabelViewModel) {
        districts = info.districts
        locations = info.locations
        characters = info.characters
        update()
    }
}
