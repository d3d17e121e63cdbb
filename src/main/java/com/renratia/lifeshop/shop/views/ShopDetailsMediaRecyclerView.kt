/*
 * RecyclerView for detail-screen media whose top spacing can be reset at runtime through a single
 * item decoration.
 */
package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeshop.R

class ShopDetailsMediaRecyclerView @JvmOverloads constructor(
    context : Context,
    attrs : AttributeSet? = null,
    defStyleAttr : Int = 0) : RecyclerView(context, attrs, defStyleAttr){
    /**
     * Bottom spacing in pixels, read once at construction.
     */
    private val regularMargin = resources.getDimensionPixelOffset(R.dimen.detail_screenshots_margin_bottom)

    /**
     * Set top inset
     */
    fun updateTopMargin(topMargin : Int){
        //Remove item decorators
        while(itemDecorationCount>0){
            removeItemDecorationAt(0)
        }
        // Clearing first leaves exactly one decoration, so repeated calls replace the top margin
        // rather than stack offsets.
        addItemDecoration(DetailMediaItemDecoration(
            topMargin, regularMargin)
        )
        invalidate()
        requestLayout()
    }
}
