/*
 * Shows an app update's progress in a bottom sheet. Once the view exists, it observes an
 * update-check result from FragmentUpdateViewModel and either starts the download through
 * UpdateManager or switches to an error state. UpdateManager gets the fragment, the progress bar
 * and two callbacks: one hides the bar and shows installation text, and the other shows the error.
 * All view access goes through the binding, which exists only between onCreateView and
 * onDestroyView.
 */
package com.pelmerio.mdm.ui.screens.common.update

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.pelmerio.mdm.backoffice.workers.UpdateManager
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.meshimer.databinding.FragmentCommonUpdateDetailsBinding
import com.pelmerio.mdm.ui.screens.base.BaseBottomSheetDialogFragment
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FragmentUpdate : BaseBottomSheetDialogFragment() {

    private var _binding: FragmentCommonUpdateDetailsBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so any coroutine that touches
     * views must not run past the view's lifetime.
     */
    private val binding get() = _binding!!
    private val updateManager: UpdateManager = UpdateManager()

    private suspend fun doOnDownloadError() {
        binding.pbDownloadStatus.visibility = View.GONE
        binding.tvUpdateAlertNotification.text = getString(R.string.updates_install_error)

        binding.statusAnimation.apply {
            visibility = View.VISIBLE
            // The animation view is made visible, then 350 ms pass before it plays; this
            // suspending delay is why these helpers are suspend functions launched in
            // lifecycleScope.
            delay(350)
            playAnimation()
        }
    }

    private suspend fun onDownloadFailed() {
        binding.pbDownloadStatus.visibility = View.GONE
        binding.tvUpdateAlertNotification.text = getString(R.string.updates_install_error)

        binding.statusAnimation.apply {
            visibility = View.VISIBLE
            delay(350)
            playAnimation()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentCommonUpdateDetailsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases references to the destroyed view hierarchy.
        _binding = null
    }

    override fun getTheme(): Int = R.style.Theme_NoWiredStrapInNavigationBar

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().fitsSystemWindows = false

        val viewModelUpdate: FragmentUpdateViewModel by viewModels()
        viewModelUpdate.updateCheck?.observe(this) { isUpdateAvailable ->
            when (isUpdateAvailable) {
                true -> onUpdateCheckAvailable()
                false -> lifecycleScope.launch {
                    onDownloadFailed()
                }
                else -> lifecycleScope.launch {
                    doOnDownloadError()
                }
            }
        }
    }

    private fun onUpdateCheckAvailable() {
        lifecycleScope.launch {
            // The first callback is the install-progress step and the second is the error path,
            // which needs its own coroutine because doOnDownloadError suspends.
            updateManager.getUpdate(
                this@FragmentUpdate,
                binding.pbDownloadStatus,
                {
                    binding.pbDownloadStatus.visibility = View.GONE
                    binding.tvUpdateAlertNotification.text = getString(R.string.updates_install_progress)
                },
                {
                    lifecycleScope.launch {
                        doOnDownloadError()
                    }
                }
            )
        }
    }

}
