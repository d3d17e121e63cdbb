package com.renratia.lifeshop.shop.views

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing of the detail screen's media list: the first item is inset by topMargin, each item
 * spaced from the next by regularMargin.
 */
class DetailMediaItemDecoration(private val topMargin: Int, private val regularMargin: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.top = if (parent.getChildAdapterPosition(view) == 0) topMargin else 0
        outRect.bottom = regularMargin
    }
}
