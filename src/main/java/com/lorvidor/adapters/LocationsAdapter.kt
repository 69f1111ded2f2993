/*
 * Lists locations in the shared item_row layout, reusing AppsUsingAdapter.Holder with its switch
 * hidden, and hands the tapped Location to onPick.
 */
package com.lorvidor.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorvidor.R
import com.lorvidor.models.Location

/** Auto and the stored servers, each with its flag, country and city. */
class LocationsAdapter(private val locations: List<Location>, private val onPick: (Location) -> Unit) :
    RecyclerView.Adapter<AppsUsingAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        AppsUsingAdapter.Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false))

    override fun onBindViewHolder(holder: AppsUsingAdapter.Holder, position: Int) {
        val location = locations[position]
        val context = holder.itemView.context
        // getFlag falls back to the Auto flag when no drawable matches the country, so every row
        // gets an icon.
        holder.icon.setImageResource(location.getFlag(context))
        holder.name.text = location.getCountryName(context)
        holder.detail.text = location.city
        // Hidden on every bind, so a recycled row never shows the switch.
        holder.toggle.visibility = View.GONE
        holder.itemView.setOnClickListener { onPick(location) }
    }

    override fun getItemCount() = locations.size
}
