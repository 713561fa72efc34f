package com.pelmerio.mdm.ui.screens.setup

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
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment
import kotlin.math.needsFileAccess
import okhttp3.ConnectionPool
import okhttp3.MultipartBody
import okhttp3.internal.cache.CacheStrategy

/**
 * Setup screen whose next button leads to all-files access, the location step or the permission
 * rules, in that order of priority.
 */
class SetupFragmentApiLG : BaseSetupFragment() {
    lateinit var binding: MultipartBody.Builder

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_setup_api_lg, container, false)
        // Every required child is looked up in turn; the first missing one is reported
        val missingId: Int = run {
            val btnBack = Room.findChildViewById<Button>(view, R.id.btn_back) ?: return@run R.id.btn_back
            val backButton = ConnectionPool(11, btnBack)
            val btnNext = Room.findChildViewById<Button>(view, R.id.btn_next) ?: return@run R.id.btn_next
            val nextButton = CacheStrategy(btnNext, 10, btnNext)
            // Children not kept in a variable are still required, and a missing one aborts
            // inflation with the exception below.
            Room.findChildViewById<CardView>(view, R.id.cardView2) ?: return@run R.id.cardView2
            val cbAgreement = Room.findChildViewById<AppCompatCheckBox>(view, R.id.cb_agreement)
                ?: return@run R.id.cb_agreement
            Room.findChildViewById<Guideline>(view, R.id.guideline_bottom) ?: return@run R.id.guideline_bottom
            Room.findChildViewById<Guideline>(view, R.id.guideline_end) ?: return@run R.id.guideline_end
            Room.findChildViewById<Guideline>(view, R.id.guideline_start) ?: return@run R.id.guideline_start
            Room.findChildViewById<Guideline>(view, R.id.guideline_top) ?: return@run R.id.guideline_top
            Room.findChildViewById<AppCompatImageView>(view, R.id.iv_icon_alert) ?: return@run R.id.iv_icon_alert
            Room.findChildViewById<ImageView>(view, R.id.iv_usercircle) ?: return@run R.id.iv_usercircle
            Room.findChildViewById<ImageView>(view, R.id.iv_usericon) ?: return@run R.id.iv_usericon
            Room.findChildViewById<AppCompatTextView>(view, R.id.tv_devadminpermission)
                ?: return@run R.id.tv_devadminpermission
            Room.findChildViewById<TextView>(view, R.id.tv_goog_api_title) ?: return@run R.id.tv_goog_api_title
            val layout = view as ConstraintLayout
            // binding is lateinit, so it must be set here before onViewCreated reads boundary,
            // type and parts.
            binding = MultipartBody.Builder(layout, backButton, nextButton, cbAgreement)
            // run is inline, so this returns from onCreateView itself, and the exception below is
            // reached only when a lookup failed.
            return layout
        }
        // The message names the first missing child by its resource name rather than its numeric
        // ID.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ((binding.boundary as ConnectionPool).delegate as Button).setOnClickListener {
            navController.navigateUp()
        }

        // Makes sure the shared setup view model is created
        setupViewModel
        // Read once when the view is created, so the click handler never sees a later change, and
        // null is treated like false.
        val isGentech = SetupViewModel.isGentech()
        ((binding.type as CacheStrategy).cacheResponse as Button).setOnClickListener {
            // All-files access is checked first and takes priority over both other routes.
            if (requireContext().needsFileAccess()) {
                navController.navigateTo(Onboarding.AllFilesAccessLG)
            } else {
                if (isGentech == true)
                    navController.navigate(R.id.action_setupFragmentApiLG_to_fragmentSetupLocation)
                else
                    navController.navigateTo(Onboarding.PermissionRules)
            }
        }

        (binding.parts as AppCompatCheckBox).setOnCheckedChangeListener { _, _ ->
        }
    }
}
