/*
 * Shows a list of Location entities in a RecyclerView and reports taps back through a callback.
 * Each row shows the location's id, its flag image, and a "recommended" badge on the row whose id
 * matches the given id. The list is only read, never changed, so the item count is its size.
 */
package com.pelmerio.mdm.backoffice.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.pelmerio.mdm.db.entities.Location
import com.pelmerio.mdm.meshimer.databinding.LayoutLocationServerCountryBinding

class LocationAdapter (
    private val locations: ArrayList<Location>,
    private val recommendedLocationId: String,
    private val onLocationSelected: (Location) -> Unit
):RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return this.locations.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LocationViewHolder(LayoutLocationServerCountryBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        ))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast always succeeds because onCreateViewHolder only ever builds LocationViewHolder.
        val locationHolder = holder as LocationViewHolder

        val location = locations[position]
        with(locationHolder.binding) {
            tvCountryName.text =location.id
            // country_flag holds a drawable resource id as a string, which is parsed with toInt;
            // when it is null, the image is not set.
            location.country_flag?.let { ivCountryFlag.setImageResource(it.toInt()) }

            // The badge shows only on an exact id match: with recommendedLocationId "de", only the
            // row whose id is "de" shows it.
            tvCountryRecommended.visibility = if(recommendedLocationId == location.id){
                View.VISIBLE
            }else{
                View.GONE
            }
        }

        // The listener is set again on every bind, so a reused row reports the location at its
        // current position.
        locationHolder.binding.root.setOnClickListener { onLocationSelected(location) }
    }

    inner class LocationViewHolder(val binding: LayoutLocationServerCountryBinding):
        RecyclerView.ViewHolder(binding.root)
}
