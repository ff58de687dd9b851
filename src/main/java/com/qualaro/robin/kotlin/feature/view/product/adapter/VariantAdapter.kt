/*
 * Lists plain text rows from the platform's simple_list_item_1 layout, one for each VariantItem
 * given to setItems, and reports the tapped item's value, position and object.
 */
package com.qualaro.robin.kotlin.feature.view.product.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.kotlin.data.remote.response.product.VariantItem

/** The values of a product's last option; a tap gives the value, its position and its item. */
class VariantAdapter(
    private val context: Context,
    isLive: Boolean,
    private val onVariantSelected: (String, Int, VariantItem) -> Unit
) : RecyclerView.Adapter<VariantAdapter.VariantViewHolder>() {
    /**
     * Starts empty, so no rows show until setItems is called.
     */
    private var items: List<VariantItem> = emptyList()

    class VariantViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val value: TextView = view.findViewById(android.R.id.text1)
    }

    fun setItems(items: List<VariantItem>) {
        // Replaces the whole list and rebinds every row.
        this.items = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VariantViewHolder(LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: VariantViewHolder, position: Int) {
        val item = items[position]
        holder.value.text = item.value
        // The position is captured at bind time; because items change only through setItems, which
        // rebinds every row, the captured index matches the list.
        holder.itemView.setOnClickListener { onVariantSelected(item.value, position, item) }
    }
}
