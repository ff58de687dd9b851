/*
 * Builds option rows in code, each with a label and a horizontal radio group. On every bind the
 * group is refilled with the option values that appear at that option's position in some variant
 * title. Choices are kept in one map keyed by row index, and the whole map is passed on after each
 * tap.
 */
package com.qualaro.robin.kotlin.feature.view.product.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qualaro.robin.kotlin.livevideo.data.model.response.Product

/**
 * One row per product option but the last, offering the values some variant has. A choice is
 * reported as the map of option index to chosen value.
 */
class OptionAdapter(
    private val context: Context,
    private val variants: List<Product.Variant?>?,
    private val onOptionsSelected: (HashMap<String, String>) -> Unit
) : RecyclerView.Adapter<OptionAdapter.OptionViewHolder>() {
    private var options: List<Product.Option?> = emptyList()
    private val selected = HashMap<String, String>()

    class OptionViewHolder(val row: LinearLayout, val name: TextView, val values: RadioGroup) : RecyclerView.ViewHolder(row)

    fun setOptions(options: List<Product.Option?>) {
        // dropLast removes the final option, so a product with Size and Colour options shows only
        // a Size row; a single option leaves no rows.
        this.options = options.dropLast(1)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val row = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val name = TextView(context).also { row.addView(it) }
        val values = RadioGroup(context).apply { orientation = RadioGroup.HORIZONTAL }.also { row.addView(it) }
        return OptionViewHolder(row, name, values)
    }

    override fun getItemCount() = options.size

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        val option = options[position] ?: return
        // The key is the row index as a string, such as "0" for the first row, which is also where
        // this option's value sits in a variant title.
        val key = position.toString()
        holder.name.text = option.name
        // Recycled rows still hold the buttons from their last bind, so these are removed before
        // the values are added again.
        holder.values.removeAllViews()
        // A value is offered only if some variant title split on " / " has it at this index; with
        // titles "S / Red" and "M / Blue", row 0 offers S and M and leaves out an L that has no
        // variant.
        option.values.orEmpty()
            .filter { value -> variants.orEmpty().any { it?.title?.split(" / ")?.getOrNull(position) == value } }
            .forEach { value ->
                holder.values.addView(RadioButton(context).apply {
                    text = value
                    // Restores the check mark from the map when a row is bound again after
                    // scrolling.
                    isChecked = selected[key] == value
                    setOnClickListener {
                        // The same map instance is passed on every tap, so a listener that keeps
                        // it sees later choices too.
                        selected[key] = value
                        onOptionsSelected(selected)
                    }
                })
            }
    }
}
