package com.pelmerio.mdm.ui.screens.setup

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.room.Room
import androidx.tracing.Trace
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment
import okhttp3.ConnectionPool
import okhttp3.internal.cache.CacheStrategy
import androidx.compose.ui.node.UiApplier

/**
 * Device admin setup step. Its checkbox shows whether admin is both recorded as granted and
 * actually active.
 */
class SetupFragmentDevAdmin : BaseSetupFragment() {
    lateinit var binding: UiApplier

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_setup_dev_admin, container, false)
        // Every required child is looked up in turn; the first missing one is reported
        val missingId: Int = run {
            val btnBack = Room.findChildViewById<Button>(view, R.id.btn_back) ?: return@run R.id.btn_back
            val backButton = ConnectionPool(11, btnBack)
            val btnNext = Room.findChildViewById<Button>(view, R.id.btn_next) ?: return@run R.id.btn_next
            val nextButton = CacheStrategy(btnNext, 10, btnNext)
            // Children not kept in a variable are still required, and a missing one aborts
            // inflation with the exception below.
            Room.findChildViewById<CardView>(view, R.id.card_dev_admin_large) ?: return@run R.id.card_dev_admin_large
            Room.findChildViewById<CardView>(view, R.id.card_dev_admin_small) ?: return@run R.id.card_dev_admin_small
            val cbDevadmin = Room.findChildViewById<AppCompatCheckBox>(view, R.id.cb_devadmin)
                ?: return@run R.id.cb_devadmin
            Room.findChildViewById<Guideline>(view, R.id.guideline_bottom) ?: return@run R.id.guideline_bottom
            Room.findChildViewById<Guideline>(view, R.id.guideline_end) ?: return@run R.id.guideline_end
            Room.findChildViewById<Guideline>(view, R.id.guideline_start) ?: return@run R.id.guideline_start
            Room.findChildViewById<Guideline>(view, R.id.guideline_top) ?: return@run R.id.guideline_top
            Room.findChildViewById<AppCompatImageView>(view, R.id.iv_icon_alert) ?: return@run R.id.iv_icon_alert
            Room.findChildViewById<AppCompatImageView>(view, R.id.iv_icon_alert_small)
                ?: return@run R.id.iv_icon_alert_small
            Room.findChildViewById<ImageView>(view, R.id.iv_usercircle) ?: return@run R.id.iv_usercircle
            Room.findChildViewById<ImageView>(view, R.id.iv_usercircle_small) ?: return@run R.id.iv_usercircle_small
            Room.findChildViewById<ImageView>(view, R.id.iv_usericon) ?: return@run R.id.iv_usericon
            Room.findChildViewById<ImageView>(view, R.id.iv_usericon_small) ?: return@run R.id.iv_usericon_small
            Room.findChildViewById<TextView>(view, R.id.tv_devadm_title) ?: return@run R.id.tv_devadm_title
            Room.findChildViewById<AppCompatTextView>(view, R.id.tv_devadminpermission)
                ?: return@run R.id.tv_devadminpermission
            Room.findChildViewById<AppCompatTextView>(view, R.id.tv_devadminpermission_small)
                ?: return@run R.id.tv_devadminpermission_small
            val layout = view as ConstraintLayout
            // binding is lateinit, so it must be set here before onViewCreated and the result
            // handlers read root, stack and current.
            binding = UiApplier(layout, backButton, nextButton, cbDevadmin)
            // run is inline, so this returns from onCreateView itself, and the exception below is
            // reached only when a lookup failed.
            return layout
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ((binding.root as ConnectionPool).delegate as Button).setOnClickListener {
            navController.navigateUp()
        }

        ((binding.stack as CacheStrategy).cacheResponse as Button).setOnClickListener {
            // Makes sure the shared setup view model is created
            setupViewModel
            val nextPage: Onboarding? = Onboarding.FunctionMode
            if (nextPage != null)
                navController.navigateTo(nextPage)
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-synced on each resume, so the checkbox reflects admin state after returning from the
        // system admin screen.
        setupViewModel.settingsLD.observe(viewLifecycleOwner) {
            handleDeviceAdmin(it)
        }
    }

    private fun handleDeviceAdmin(settings: AppSetup) {
        // Both conditions must hold. A null isDevAdminGranted or an inactive receiver leaves the
        // box unchecked.
        val activated = settings.isDevAdminGranted == true && DevAdminReceiver.instance.isAdminActive()
        (binding.current as AppCompatCheckBox).isChecked = activated
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // 1001 is the request code used when checking the box starts the add-device-admin
            // intent.
            1001 -> {
                LLog.D(LLog.GetLogCategory(), "Got result from device admin request")
                // Any result other than RESULT_OK, including a cancel, is stored as not granted.
                val resGranted = resultCode == RESULT_OK
                // The outcome is stored, then the box is cleared without its transition animation.
                // The settingsLD observer can check it again only when admin is granted and
                // active.
                setupViewModel.updateSetupSettings(2, resGranted)
                DevAdminReceiver.instance
                Trace.getCurrent()
                (binding.current as AppCompatCheckBox).isChecked = false
                (binding.current as AppCompatCheckBox).jumpDrawablesToCurrentState()
            }
        }
    }
}
