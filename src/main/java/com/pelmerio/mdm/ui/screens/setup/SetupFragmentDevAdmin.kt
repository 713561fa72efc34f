/*
 * Runs the device admin step of setup. A checkbox asks the system to grant this app's admin rights
 * or removes them, and the shared setup settings drive whether the box shows as checked. The grant
 * request returns through onActivityResult, which records the outcome in the view model.
 * settingsLD then feeds handleDeviceAdmin, which decides the box's final state, and Next moves on
 * to the function mode step.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.app.Activity.RESULT_OK
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.db.entities.SetupSettings
import com.pelmerio.mdm.meshimer.databinding.FragmentSetupDevAdminBinding
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment

class SetupFragmentDevAdmin : BaseSetupFragment() {
    lateinit var binding: FragmentSetupDevAdminBinding
    /**
     * Kept as a single instance so that onResume can remove exactly this observer before adding it
     * again.
     */
    private val settingsObserver = Observer<SetupSettings> { handleDeviceAdmin(it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentSetupDevAdminBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.btnBack.setOnClickListener {
            navController.navigateUp()
        }

        binding.btnNext.setOnClickListener {
            // Makes sure the shared setup view model is created
            setupViewModel
            navController.navigateTo(Onboarding.FunctionMode)
        }

        // Checking asks the system to add this app's admin receiver (result in onActivityResult);
        // unchecking removes it. Failures while removing are logged, not rethrown.
        binding.cbDevadmin.setOnClickListener {
            if (binding.cbDevadmin.isChecked) {
                val intent = Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, DevAdminReceiver.instance!!.componentName)
                startActivityForResult(intent, 1001)
            } else {
                try {
                    DevAdminReceiver.instance?.componentName?.let { DevAdminReceiver.instance?.dPM?.removeActiveAdmin(it) }
                } catch (e: Exception) {
                    LLog.E(LLog.GetLogCategory(), "Error while removing admin ", e)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Removing first means repeated resumes never stack registrations. Re-observing with the
        // current viewLifecycleOwner also avoids LiveData's error for one observer attached to two
        // different owners.
        setupViewModel.settingsLD.removeObserver(settingsObserver)
        setupViewModel.settingsLD.observe(viewLifecycleOwner, settingsObserver)
    }

    private fun handleDeviceAdmin(settings: SetupSettings) {
        // Both conditions must hold. A null device_admin or an inactive receiver leaves the box
        // unchecked.
        val receiver = DevAdminReceiver.instance
        // For example, device_admin true with a receiver whose dPM reports the component active
        // yields true. The same settings with no receiver instance or a null dPM yield false.
        val activated = settings.device_admin == true && receiver?.componentName?.let { receiver.dPM?.isAdminActive(it) } == true
        binding.cbDevadmin.isChecked = activated
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1001 -> {
                LLog.D(LLog.GetLogCategory(), "Got result from device admin request")
                val resGranted = resultCode == RESULT_OK
                setupViewModel.updateSetupSettings(2, resGranted)
                // Whatever the result, the box is reset to unchecked with no animation. It turns
                // checked again only if settingsLD later emits settings that pass
                // handleDeviceAdmin.
                binding.cbDevadmin.isChecked = false
                binding.cbDevadmin.jumpDrawablesToCurrentState()
            }
        }
    }
}
