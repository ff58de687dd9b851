/*
 * Binds each non-null product's title, price text and image into a row. On a tap it raises a flag
 * shared by every instance in the process, then reports the tapped position.
 */
package com.qualaro.robin.kotlin.feature.view.list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.kotlin.livevideo.data.model.response.Product
import com.qualaro.robin.kotlin.livevideo.viewmodel.AnalyticsViewModel
import com.qualaro.robin.kotlin.livevideo.viewmodel.LiveVideoViewModel
import com.qualaro.robin.kotlin.utils.DialogHelper
import com.qualaro.robin.kotlin.utils.ProductActionHelper
import com.shopwhitetree.R

/**
 * The live video's products. A tap gives the product's index and marks the list suppressed until
 * the product sheet it opens is dismissed.
 */
class ProductListAdapter(
    private val products: List<Product?>,
    liveVideoViewModel: LiveVideoViewModel,
    private val context: Context,
    analyticsViewModel: AnalyticsViewModel,
    campaignId: String,
    private val onProductClick: (Int) -> Unit
) : RecyclerView.Adapter<ProductListAdapter.ProductViewHolder>() {

    class ProductViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.product_list_image)
        val title: TextView = view.findViewById(R.id.product_list_title)
        val price: TextView = view.findViewById(R.id.product_list_price)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ProductViewHolder(LayoutInflater.from(context).inflate(R.layout.item_product_list, parent, false))

    override fun getItemCount() = products.size

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        val product = products[position] ?: return
        holder.title.text = product.title
        holder.price.text = ProductActionHelper.getPriceText(product)
        product.image?.src?.let { DialogHelper.loadImage(holder.image, it, context) }
        holder.itemView.setOnClickListener {
            // The flag is set before the callback so that whatever the callback opens already sees
            // it; this adapter only ever sets it to true.
            setSuppressed(true)
            // bindingAdapterPosition is read at tap time, so the index follows moved items; it is
            // RecyclerView.NO_POSITION (-1) if the row is no longer bound.
            onProductClick(holder.bindingAdapterPosition)
        }
    }

    companion object {
        /**
         * As a companion field, one value is shared by every ProductListAdapter in the process and
         * outlives each adapter.
         */
        private var suppressed = false

        fun isSuppressed() = suppressed

        fun setSuppressed(value: Boolean) {
            suppressed = value
        }
    }
}
