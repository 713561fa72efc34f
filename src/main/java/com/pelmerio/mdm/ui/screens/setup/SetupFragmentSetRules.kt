package com.pelmerio.mdm.ui.screens.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Dashboard
import com.pelmerio.mdm.backoffice.detectWhatsappMediaFoldersLookup
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.AppsListState
import com.pelmerio.mdm.meshimer.databinding.FragmentSetupSetRulesBinding
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SetupFragmentSetRules : BaseSetupFragment() {

    private lateinit var binding: FragmentSetupSetRulesBinding

   override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        binding = FragmentSetupSetRulesBinding.inflate(inflater,container,false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The fading logo shows only in this package variant.
        if (PelmerioApp.instance.packageName == "com.pelmerio.mdm.gt") binding.ivLogoFading.visibility = View.VISIBLE

        lifecycleScope.launch{
            // Collecting at CREATED keeps detection running while the view exists, not only while
            // resumed, and restarts it when the view is recreated.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.CREATED){
                setupViewModel.appsListState?.collect{
                    // Runs the WhatsApp media folder detection for each apps list update and logs the outcome
                    withContext(Dispatchers.IO) {
                        val result = detectWhatsappMediaFoldersLookup()
                        val logCategory = LLog.GetLogCategory()

                        val outcome = if(result.isFailure) "WITH ERROR" else "SUCCESSFULLY"
                        // On failure the log reads "WITH ERROR -> null".
                        val resultText = if(result.isFailure) null else result.getOrNull()

                        LLog.I(
                            logCategory,
                                "[-WMD-] Finished $outcome"
                                        + " -> $resultText"
                        )
                    }
                    // The setup is complete: on to the dashboard
                    if (it is AppsListState.OperationFinished) navController.navigateTo(Dashboard.Main)
                }
            } // NOT RESUMED PLS

        }


    }

}
