/*
 * Provides a RecyclerView that adds a ShopItemListMargins decoration on creation, built from two
 * dimension resources read as pixel offsets.
 */
package com.renratia.lifeshop.shop

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.renratia.lifeshop.R

/**
 * A class specifically tailored for the needs of the LifeShop.
 */
class ShopRecyclerView @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0)
    : RecyclerView(context, attrs, defStyleAttr) {

        init {
            context.apply {
                addItemDecoration(ShopItemListMargins(
                        resources.getDimensionPixelOffset(R.dimen.shop_left_list_margin),
                        resources.getDimensionPixelOffset(R.dimen.shop_item_horizontal_margin)
                ))
            }
        }
    }
