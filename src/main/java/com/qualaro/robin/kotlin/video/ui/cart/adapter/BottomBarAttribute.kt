/*
 * Lists cart lines with image, name, variant title and price, and passes the tapped line's
 * CartItem to onRemove. setItems replaces the whole list and redraws every row.
 */
package com.qualaro.robin.kotlin.video.ui.cart.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.config.CartItem
import com.qualaro.robin.kotlin.utils.DialogHelper
import com.qualaro.utils.CurrencyFormatter
import com.shopwhitetree.R

/** The cart sheet's lines, each with a remove button. */
class BottomBarAttribute(
    private val context: Context,
    isLiveVideo: Boolean,
    private val onRemove: (CartItem) -> Unit
) : RecyclerView.Adapter<BottomBarAttribute.CartLineViewHolder>() {
    private var items: List<CartItem> = emptyList()

    class CartLineViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.cart_image)
        val title: TextView = view.findViewById(R.id.cart_title)
        val variant: TextView = view.findViewById(R.id.cart_variant)
        val price: TextView = view.findViewById(R.id.cart_price)
        val remove: View = view.findViewById(R.id.cart_remove)
    }

    fun setItems(items: List<CartItem>) {
        this.items = items
        // Every row rebinds, since no per-item change is worked out.
        notifyDataSetChanged()
    }

    /**
     * Returns the list last given to setItems, not a copy.
     */
    fun getItems() = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CartLineViewHolder(LayoutInflater.from(context).inflate(R.layout.item_cart_line, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: CartLineViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.name
        holder.variant.text = item.optionTitle
        // A null selling price shows as an empty string.
        holder.price.text = CurrencyFormatter.format(item.sellingPrice)
        item.imageUrl?.let { DialogHelper.loadImage(holder.image, it, context) }
        // The listener is set on every bind, so a reused row removes the item it shows now, not
        // the one it first held.
        holder.remove.setOnClickListener { onRemove(item) }
    }
}
