/*
 * A RecyclerView that passes its constructor arguments on to initialize, with @JvmOverloads
 * generating the constructors that XML inflation and code call.
 */
package com.renratia.lifeshop.shop.map

import android.content.Context
import android.util.AttributeSet

import androidx.recyclerview.widget.RecyclerView

class ShopMapView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(
    context,
    attrs,
    defStyleAttr
) {

    companion object {
        private val TAG = ShopMapView::class.java.simpleName
        const val ASPECT_RATIO: Float = 0.6718f
    }

    private var isInitialized: Boolean = false

    /**
     * Runs during construction, after the RecyclerView superclass constructor.
     */
    init {
        initialize(context, attrs, defStyleAttr)
    }

    fun initialize(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
        defStyleRes: Int = 0
    ) {

    }
}
