package com.pelmerio.mdm.ui.screens.setup

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.entities.Location
import com.pelmerio.mdm.meshimer.databinding.LayoutLocationServerCountryBinding

/** The server locations of the setup's location step; the current server is marked. */
class SetupLocationAdapter(private val currentServerId: String?, private val onSelected: (Location) -> Unit) :
    ListAdapter<Location, SetupLocationAdapter.Holder>(object : DiffUtil.ItemCallback<Location>() {
        override fun areItemsTheSame(a: Location, b: Location) = a.id == b.id
        override fun areContentsTheSame(a: Location, b: Location) = a == b
    }) {

    class Holder(val binding: LayoutLocationServerCountryBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutLocationServerCountryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = with(holder.binding) {
        val location = getItem(position)
        tvCountryName.text = location.id
        location.country_flag?.let { ivCountryFlag.setImageResource(it) }
        tvCountryRecommended.visibility = if (location.id == currentServerId) View.VISIBLE else View.GONE
        root.setOnClickListener {
            LLog.D(LLog.GetLogCategory(), "${location.id} was selected!")
            onSelected(location)
        }
    }
}
