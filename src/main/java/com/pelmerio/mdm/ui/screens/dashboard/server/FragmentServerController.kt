/*
 * Shows a bottom-sheet dialog that lists server locations vertically, and tapping one hands its id
 * to the setup view model and closes the dialog. onCreateView inflates the binding and keeps it,
 * and onViewCreated, which runs afterwards, fills the RecyclerView from
 * LocationManager.getServerLocations(). Every time the dialog starts, it first calls
 * updateLocationData with a null id and false, and a selection calls it again with the chosen id
 * and true.
 */
package com.pelmerio.mdm.ui.screens.dashboard.server

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmerio.mdm.backoffice.ItemDecoration
import com.pelmerio.mdm.backoffice.adapters.LocationAdapter
import com.pelmerio.mdm.backoffice.workers.LocationManager
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardServerSelectBinding
import com.pelmerio.mdm.ui.screens.base.BaseBottomSheetDialogFragment
import com.pelmerio.mdm.ui.screens.setup.SetupViewModel
import com.pelmerio.mdm.ui.screens.setup.updateLocationData

/**
 * This dialog allows the user to choose the desired server from a
 * predefined list.
 */

class FragmentServerController : BaseBottomSheetDialogFragment() {

    /**
     * Set in onCreateView; reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentDashboardServerSelectBinding
    /**
     * Created lazily on first access and scoped to this fragment, so it is not shared with the
     * activity.
     */
    private val setupViewModel: SetupViewModel by viewModels()
    val locationManager = LocationManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before the dialog is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = FragmentDashboardServerSelectBinding.inflate(inflater, container, false).apply {
        // Kept so onViewCreated can reach the list view.
        binding = this
        // Transparent, leaving the layout to draw its own background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }.root

    override fun onStart() {
        super.onStart()
        setupViewModel.updateLocationData(null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.rvLocationsList.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            addItemDecoration(ItemDecoration())
        }
        val locationList = LocationManager.getServerLocations()
        // The callback updates the location before dismissing, so the update is made while the
        // fragment is still attached.
        val adapter = LocationAdapter(locationList, "Europe") { location ->
            setupViewModel.updateLocationData(location.id, true)
            dismiss()
        }
        binding.rvLocationsList.adapter = adapter
    }
}
