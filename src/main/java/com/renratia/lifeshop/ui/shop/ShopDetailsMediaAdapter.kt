package com.renratia.lifeshop.ui.shop

import android.graphics.Color
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renratia.lifeshop.model.Media
import com.renratia.lifeshop.shop.views.DetailScreenshotImageView
import com.renratia.lifeshop.utils.shopDetailImageRequestOptions

/**
 * The detail screen's media list: one screenshot a row, width wide and as high as its ratio says,
 * on its background colour until loadImages loads the images.
 */
class ShopDetailsMediaAdapter(private val medias: List<Media>, private val width: Int) :
    RecyclerView.Adapter<ShopDetailsMediaAdapter.ViewHolder>() {

    class ViewHolder(val image: DetailScreenshotImageView) : RecyclerView.ViewHolder(image)

    private var loadImages = false

    override fun getItemCount() = medias.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(DetailScreenshotImageView(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val media = medias[position]
        holder.image.layoutParams = RecyclerView.LayoutParams(width, (width * media.heightRatio).toInt())
        holder.image.setBackgroundStyle(16, Color.parseColor(media.backgroundColor))
        holder.image.setShouldDrawImage(loadImages)
        if (loadImages) {
            Glide.with(holder.image).load(media.url).apply(shopDetailImageRequestOptions()).into(holder.image)
        }
    }

    /** Loads the images into the rows (the rows show their colour until then). */
    fun loadImages() {
        loadImages = true
        notifyDataSetChanged()
    }
}
