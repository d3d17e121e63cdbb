/*
 * TextView subclass whose constructors both route into initialize; that method holds no
 * statements, so the view behaves as a plain TextView.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

class VagTextView : TextView {
    @JvmOverloads
    constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        initialize(context, attrs, defStyleAttr)
    }

    /**
     * Forwards defStyleRes to TextView, whose four-argument constructor exists only from API level
     * 21.
     */
    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        initialize(context, attrs, defStyleAttr, defStyleRes)
    }

    companion object {
        /**
         * Weight codes 1 to 4, readable anywhere but assignable only inside this class.
         */
        var FONTWEIGHT_THIN = 1
            private set
        var FONTWEIGHT_REGULAR = 2
            private set
        var FONTWEIGHT_BOLD = 3
            private set
        var FONTWEIGHT_BLACK = 4
            private set
        val TAG: String = VagTextView::class.java.simpleName
    }

    private fun update() {
        invalidate()
        requestLayout()
    }

    fun initialize(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
    }

}
