package com.renratia.lifeshop.shop

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Margins of a row of shop items: the first item starts at leftMargin, the others are spaced by
 * horizontalMargin.
 */
class ShopItemListMargins(private val leftMargin: Int, private val horizontalMargin: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = if (parent.getChildAdapterPosition(view) == 0) leftMargin else horizontalMargin
    }
}
