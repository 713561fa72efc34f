/*
 * Bottom-sheet dialog that lets the user choose an update channel from a spinner and stores the
 * choice as PelmerioApp.instance.buildType. The spinner lists the channels_array resource, and its
 * position is preset from the build type in the view model's app details. Each selection is
 * matched by its displayed text against localized strings to pick DEV, BETA or RELEASE, then
 * logged.
 */
package com.pelmerio.mdm.ui.screens.dashboard.buildtype

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.fragment.app.DialogFragment

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentDashboardBuildTypeBinding
import com.pelmerio.mdm.ui.screens.base.BaseBottomSheetDialogFragment
import com.pelmerio.mdm.ui.viewmodel.DashboardFragmentDevInfoViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel

class FragmentBuildController : BaseBottomSheetDialogFragment() {
    private lateinit var binding: FragmentDashboardBuildTypeBinding
    private val viewModel by viewModel<DashboardFragmentDevInfoViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect when called before the dialog is created, so it belongs in
        // onCreate rather than in a later view callback.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment machinery attaches the returned root
        // itself.
        binding = FragmentDashboardBuildTypeBinding.inflate(inflater, container, false)
        // Clearing the window background lets only the inflated layout's own drawing show; dialog
        // is null when the fragment is not shown as a dialog, so the safe calls then skip this.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each array entry is shown with lv_spinner_item in the closed spinner, while the open
        // list uses the platform dropdown row set below.
        val channelsAdapter = ArrayAdapter.createFromResource(
            PelmerioApp.applicationContext(),
            R.array.channels_array,
            R.layout.lv_spinner_item
        )

        channelsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        // Whenever app details arrive, the spinner jumps to the stored build type's
        // spinnerPosition, and a selection made this way can reach the listener below too.
        viewModel.appDetailsLiveData.observe(this) {
            binding.spUpdateChannel.setSelection(it.buildType.spinnerPosition)
        }

        binding.spUpdateChannel.apply {
            adapter = channelsAdapter
            isEnabled = true
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    changedView: View?,
                    position: Int,
                    id: Long
                ) {
                    val selectedItem = parent.getItemAtPosition(position).toString()
                    // Matching is by displayed text, so an item equal to none of the three strings
                    // leaves buildType unchanged; a null context turns every branch into null,
                    // which never equals the item text.
                    when (selectedItem) {
                        context?.getString(R.string.develop) -> {
                            PelmerioApp.instance.buildType = BuildType.DEV
                        }
                        context?.getString(R.string.testing) -> {
                            PelmerioApp.instance.buildType = BuildType.BETA
                        }
                        context?.getString(R.string.release) -> {
                            PelmerioApp.instance.buildType = BuildType.RELEASE
                        }
                    }
                    // The log runs after every selection, including ones that matched no branch,
                    // so it reports whatever buildType currently holds.
                    LLog.D(LLog.GetLogCategory(), "Build type changed to: ${PelmerioApp.instance.buildType}")
                }

                override fun onNothingSelected(parent: AdapterView<*>) = Unit
            }
        }
    }
}
