/*
 * Shows one row of shop products as RecyclerView cells, using the wide shop_item_mega layout for
 * multipack rows and the compact shop_item_mini layout otherwise. The adapter holds the item list,
 * the row's pack type, its row number and a click callback, and hands all of them to
 * ViewHolder.bind for each cell. Binding picks a thumbnail by the item's own metadata type and
 * loads it with Glide, then sets an ownership badge, the title, the info labels and either a price
 * or an action text. A click posts a sound event on storeBus and then calls the callback with a
 * ProductClickedEvent. Replacing the list goes through setData, which redraws every cell.
 */
package com.renratia.lifeshop.ui.shop

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.renratia.lifeshop.R
import com.renratia.lifeshop.events.ProductClickedEvent
import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.formatPriceToSpan
import com.renratia.lifeshop.extensions.inflate
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.shop.views.InfoLabelView
import com.renratia.lifeshop.shop.views.PriceLabel
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.shopDetailImageRequestOptions

import java.util.UUID

class ShopItemViewAdapter(
    var items: List<LifeShopServerItem>,
    var type: PackType = PackType.playset,
    val rowNumber: Int,
    val listener: (ProductClickedEvent) -> Unit
) : RecyclerView.Adapter<ShopItemViewAdapter.ViewHolder>() {
    companion object {
        /**
         * Lives in the companion object, so it is generated once and shared by every adapter
         * instance: the first six characters of a random UUID string.
         */
        val adapterName = UUID.randomUUID().toString().substring(0, 6)
        val TAG: String = ShopItemViewAdapter::class.java.simpleName
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) =
        holder.bind(items[position], position, rowNumber, listener)

    /**
     * The layout depends only on the adapter's type, not on viewType or the item, so every cell in
     * one adapter uses the same layout. Because this when is an expression, it must cover every
     * PackType, and a new pack type will not compile until it gets a branch here.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = when (type) {
        PackType.unknown -> {
            ViewHolder(parent.inflate(R.layout.shop_item_mini))
        }
        PackType.standalone -> {
            ViewHolder(parent.inflate(R.layout.shop_item_mini))
        }
        PackType.playset -> {
            ViewHolder(parent.inflate(R.layout.shop_item_mini))
        }
        PackType.pack -> {
            ViewHolder(parent.inflate(R.layout.shop_item_mini))
        }
        PackType.multipack -> {
            ViewHolder(parent.inflate(R.layout.shop_item_mega))
        }
    }

    /**
     * Replaces the list reference rather than merging into it, and notifyDataSetChanged rebinds
     * all visible cells without item-level change animations.
     */
    fun setData(newItems: List<LifeShopServerItem>) {
        items = newItems
        logDebug(TAG, "notifying dataset changed...")
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Turns off the system click sound for the cell; the click handler posts
            // ShouldPlayButtonSoundEvent instead.
            itemView.isSoundEffectsEnabled = false
        }

        fun bind(
            item: LifeShopServerItem,
            position: Int,
            rowNumber: Int,
            listener: (ProductClickedEvent) -> Unit
        ) {
            // Chooses the image by item.metadata.type, which can differ from the adapter's type
            // that chose the layout. Multipack items use the widethumbnail media, playset and pack
            // items use thumbnail, and unknown and standalone items get "". A missing matching
            // media entry also gives "".
            val iconUrl = when (item.metadata.type) {
                com.renratia.lifeshop.model.PackType.unknown -> ""
                com.renratia.lifeshop.model.PackType.standalone -> ""
                com.renratia.lifeshop.model.PackType.playset -> item.thumbnails.find { it.type == MediaType.thumbnail }?.url
                    ?: ""
                com.renratia.lifeshop.model.PackType.pack -> item.thumbnails.find { it.type == MediaType.thumbnail }?.url
                    ?: ""
                com.renratia.lifeshop.model.PackType.multipack -> item.thumbnails.find { it.type == MediaType.widethumbnail }?.url
                    ?: ""
            }

            // Load main image
            Glide.with(itemView)
                .load(iconUrl)
                .apply(
                    shopDetailImageRequestOptions()
                )
                .into(itemView.findViewById<ImageView>(R.id.shop_item_image))

            // The badge is set only for items that are not multipacks. Cells are recycled, so
            // every branch sets visibility explicitly so that a badge left from the previously
            // bound item does not linger. The else branch, which covers locked items, hides the
            // badge.
            if (item.metadata.type != com.renratia.lifeshop.model.PackType.multipack) {
                val shopItemIcon = itemView.findViewById<ImageView>(R.id.shop_item_icon)
                when (item.state) {
                    IAPState.unlocked -> {
                        shopItemIcon.setImageResource(R.drawable.owned_icon)
                        shopItemIcon.visibility = View.VISIBLE
                        shopItemIcon.setBackground(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.shop_item_icon_checkbox_background
                            )
                        )
                    }
                    IAPState.redeemable -> {
                        shopItemIcon.setImageResource(R.drawable.plus_small_icon)
                        shopItemIcon.visibility = View.VISIBLE
                        shopItemIcon.setBackground(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.shop_item_icon_redeem_background
                            )
                        )
                    }
                    IAPState.needsupdate -> {
                        shopItemIcon.setImageResource(R.drawable.update_small_icon)
                        shopItemIcon.visibility = View.VISIBLE
                        shopItemIcon.setBackground(
                            ContextCompat.getDrawable(
                                itemView.context,
                                R.drawable.shop_item_icon_redeem_background
                            )
                        )
                    }
                    else -> {
                        // show nothing
                        shopItemIcon.visibility = View.GONE
                    }
                }
            }

            // Title label
            val title = if (item.metadata.name.isNotEmpty()) item.metadata.name else item.packId
            // Falls back to packId when the metadata name is empty.
            itemView.findViewById<TextView>(R.id.store_item_label).text = title

            itemView.findViewById<InfoLabelView>(R.id.store_item_infolabels).setInfo(item.infoModel)

            // Locked items show a price span built from formattedPrice and baselinePrice.
            // Redeemable, unlocked and needsupdate items show localized action labels instead, and
            // any other state gives empty text.
            val priceTagText = when (item.state) {
                IAPState.locked -> {
                    val baselinePrice = item.baselinePrice
                    val price = item.formattedPrice

                    formatPriceToSpan(
                        price,
                        baselinePrice,
                        itemView.context
                    )
                }
                IAPState.redeemable -> itemView.context.resources.getString(R.string.shop_add_button_title)
                IAPState.unlocked -> itemView.context.resources.getString(R.string.shop_own_button_title)
                IAPState.needsupdate -> itemView.context.resources.getString(R.string.shop_update_button_title)
                else -> ""
            }
            itemView.findViewById<PriceLabel>(R.id.store_item_pricetag).setText(priceTagText)

            // Each bind installs a new listener that replaces the old one, so a recycled view
            // reports the item it currently shows. The position is the one captured at this bind.
            itemView.setOnClickListener {
                logDebug(TAG, "Detecting onClick!")
                storeBus.post(ShouldPlayButtonSoundEvent())
                // The event carries the item's own pack type together with the adapter's
                // rowNumber. The cast assumes the layout's root view is a ViewGroup.
                listener(
                    ProductClickedEvent(
                        itemView as ViewGroup,
                        itemView.id,
                        position,
                        item.productId,
                        item.packId,
                        item.formattedPrice,
                        item.metadata.type,
                        rowNumber
                    )
                )
            }
        }
    }
}
