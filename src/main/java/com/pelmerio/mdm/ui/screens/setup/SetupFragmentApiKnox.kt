/*
 * Runs the setup step where the user turns on the extra device-management API by activating Knox
 * licences. onCreateView finds the layout's views and wraps the ones it uses in
 * SetupFragmentApiKnoxBinding, and onViewCreated wires navigation and observes the view model's
 * settings and activation status. Checking the box asks the view model to activate a licence.
 * Results arrive on RxBus through a subscription made in onResume and disposed in onPause, and
 * onKnoxActivationStateChanged turns each result into a state, posts it, and then either requests
 * the enterprise licence or saves the setup settings. Next becomes usable only once the settings
 * report internal_api as true.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewbinding.ViewBindings
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.RxBus
import com.pelmerio.mdm.backoffice.RxEvent
import com.pelmerio.mdm.backoffice.enums.LicenseType
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.backoffice.enums.LicenseResult
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.needsFileAccess
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SetupFragmentApiKnox : BaseSetupFragment() {

    /**
     * Subscription to Knox activation results, created in every onResume and disposed in onPause,
     * so results are handled only while the screen is resumed; onPause reads it and relies on
     * onResume having run first.
     */
    private lateinit var knoxPermissionResult: Disposable
    /**
     * Set in onCreateView and read from onViewCreated onward, so it must not be touched before the
     * view exists.
     */
    private lateinit var binding: SetupFragmentApiKnoxBinding


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_setup_api_knox, container, false)

        // Every view of the layout is required; a missing one fails with its resource name
        fun missing(id: Int): Nothing =
            throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Only the views kept in the binding are stored; the other lookups just confirm that the
        // layout contains them.
        val btnBack = ViewBindings.findChildViewById<Button>(view, R.id.btn_back) ?: missing(R.id.btn_back)
        val btnNext = ViewBindings.findChildViewById<Button>(view, R.id.btn_next) ?: missing(R.id.btn_next)
        ViewBindings.findChildViewById<CardView>(view, R.id.cardView2) ?: missing(R.id.cardView2)
        val cbAdditionalApi = ViewBindings.findChildViewById<AppCompatCheckBox>(view, R.id.cb_additionalApi)
            ?: missing(R.id.cb_additionalApi)
        ViewBindings.findChildViewById<Guideline>(view, R.id.guideline_bottom) ?: missing(R.id.guideline_bottom)
        ViewBindings.findChildViewById<Guideline>(view, R.id.guideline_end) ?: missing(R.id.guideline_end)
        ViewBindings.findChildViewById<Guideline>(view, R.id.guideline_start) ?: missing(R.id.guideline_start)
        ViewBindings.findChildViewById<Guideline>(view, R.id.guideline_top) ?: missing(R.id.guideline_top)
        ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.iv_icon_alert) ?: missing(R.id.iv_icon_alert)
        ViewBindings.findChildViewById<ImageView>(view, R.id.iv_usercircle) ?: missing(R.id.iv_usercircle)
        ViewBindings.findChildViewById<ImageView>(view, R.id.iv_usericon) ?: missing(R.id.iv_usericon)
        val pbKnoxActivation = ViewBindings.findChildViewById<ProgressBar>(view, R.id.pb_knoxActivation)
            ?: missing(R.id.pb_knoxActivation)
        ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.tv_devadminpermission)
            ?: missing(R.id.tv_devadminpermission)
        ViewBindings.findChildViewById<TextView>(view, R.id.tv_goog_api_title) ?: missing(R.id.tv_goog_api_title)
        val tvKnoxWait = ViewBindings.findChildViewById<TextView>(view, R.id.tv_knoxWait)
            ?: missing(R.id.tv_knoxWait)

        // The cast assumes the layout's root is a ConstraintLayout; any other root type throws
        // ClassCastException here.
        binding = SetupFragmentApiKnoxBinding(
            view as ConstraintLayout,
            btnBack,
            btnNext,
            cbAdditionalApi,
            pbKnoxActivation,
            tvKnoxWait
        )

        return binding.root
    }

    override fun onPause() {
        super.onPause()
        // When the subscription is still live, leaving the screen stops listening and resets the
        // stored activation state to 0, the same value a failed result gives; any error is only
        // logged.
        if (!knoxPermissionResult.isDisposed) {
            try {
                knoxPermissionResult.dispose()
                GlobalSharedPreferences.put("KNOX_ACTIVATION_STATE", 0)
            } catch (e: Exception) {
                LLog.E(LLog.GetLogCategory(), "Error while disposing knoxPermissionResult disposable")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // No scheduler is applied, so the callback runs on whatever thread RxBus emits on.
        knoxPermissionResult =
            RxBus.listen(RxEvent.ReturnKnoxActivationResult::class.java)
                .subscribe { res -> onKnoxActivationStateChanged(res) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read once per view creation, so the Next target does not follow later changes to this
        // flag.
        val isGentech = setupViewModel.isGentech()
        binding.btnBack.setOnClickListener { navController.navigateUp() }
        // All-files access first, then the location step (Gentech) or the rules
        binding.btnNext.setOnClickListener {
            navController.navigateTo(when {
                requireContext().needsFileAccess() -> Onboarding.AllFilesAccessKnox
                isGentech -> Onboarding.LocationKnox
                else -> Onboarding.PermissionRules
            })
        }

        // With a null settingsLD nothing is observed, and the checkbox and Next keep their layout
        // defaults.
        setupViewModel.settingsLD?.observe(viewLifecycleOwner) { settings ->
            val isApiKnoxEnabled = settings.internal_api == true
            // Each settings update resets the box to internal_api, so a tick set by the user is
            // overwritten by the next update unless the value is true; null counts as false.
            binding.cbAdditionalApi.isChecked = isApiKnoxEnabled
            // Skips the checkbox animation so the state taken from settings shows at once.
            binding.cbAdditionalApi.jumpDrawablesToCurrentState()
            // Unchecking does nothing; checking shows the progress views and starts Knox activation.
            binding.cbAdditionalApi.setOnClickListener {
                if (binding.cbAdditionalApi.isChecked) {
                    binding.pbKnoxActivation.visibility = View.VISIBLE
                    binding.tvKnoxWait.visibility = View.VISIBLE
                    LLog.D(LLog.GetLogCategory(), "Started knox activation process")
                    setupViewModel.requestActivateKnox(LicenseType.KnoxEnterpriseLicense)
                }
            }
            // The nested condition reduces to internal_api == true: true picks the filled enable
            // drawable, while false or null picks the disable one.
            binding.btnNext.setBackground(
                ContextCompat.getDrawable(
                    binding.btnNext.getContext(),
                    if ((if (settings.internal_api == true) 1 else 0) != 0) R.drawable.btn_round_fill_enable else R.drawable.btn_round_fill_disable
                )
            )
            // Next stays disabled until the settings report internal_api as true; Back always
            // works.
            binding.btnNext.setEnabled(settings.internal_api == true)

        }

        // Only status 2 hides the progress views; any other value leaves them as they are.
        setupViewModel.knoxActivationStatus?.observe(viewLifecycleOwner) { knoxActivationStatus ->
            if (knoxActivationStatus == 2) {
                binding.pbKnoxActivation.visibility = View.GONE
                binding.tvKnoxWait.visibility = View.GONE
            }

        }
    }

    private fun onKnoxActivationStateChanged(o: Any) {
        // A successful activation (result type 800) of the Knox licence gives state 1, of the
        // enterprise licence state 2 (their LicenseType ordinals); anything else is state 0.
        val res = o as RxEvent.ReturnKnoxActivationResult
        // Example: Success with code 800 for the Knox licence yields its ordinal 1. Success with
        // any other code yields 0 without showing an error, because the toast depends only on
        // licenseResult.
        val newState = if (res.licenseResult == LicenseResult.Success && res.licenseResultCode == 800) res.licenseType.ordinal else 0
        if (res.licenseResult != LicenseResult.Success) showLicenseKeyError()
        LLog.I(LLog.GetLogCategory(), "New activation state : " + newState)

        // postValue is used because this runs on the RxBus emitting thread, which need not be the
        // main thread.
        setupViewModel.internalKnoxActivationStatus.postValue(newState)
        if (newState == 2) {
            // Saving runs on the IO dispatcher inside the fragment's lifecycle scope, so it is
            // cancelled if the fragment is destroyed first.
            lifecycleScope.launch(Dispatchers.IO) {
                setupViewModel.updateSetupSettings(3, true)
            }
        } else if (newState == 1) {
            LLog.I(LLog.GetLogCategory(), "Going for backwards next!")
            // Once the Knox licence succeeds, the enterprise licence is requested next; a later
            // result with state 2 then leads to the settings update above.
            setupViewModel.requestActivateKnox(LicenseType.EnterpriseLicense)
        }
    }


    private fun showLicenseKeyError() {
        try {
            Looper.getMainLooper()
        } catch (e: Exception) {
        }
        try {
            // Gives the calling thread a looper so a Toast can be built on a background RxBus
            // thread; on a thread that already has one, such as the main thread, prepare throws
            // and the exception is ignored.
            Looper.prepare()
        } catch (e: Exception) {
        }
        // Uses the application context, so the toast does not depend on the fragment still being
        // attached.
        Toast.makeText(
            PelmerioApp.instance.applicationContext,
            PelmerioApp.instance.applicationContext?.resources
                ?.getString(R.string.license_key_error),
            Toast.LENGTH_SHORT
        ).show()
    }
}
