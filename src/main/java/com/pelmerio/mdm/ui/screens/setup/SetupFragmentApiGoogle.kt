/*
 * A setup screen fragment inflates its layout, checks that every expected child view is present
 * and keeps only the views it uses in a private Binding. The Next button goes on to one of three
 * onboarding destinations, but first shows a confirmation dialog when device ownership is not
 * reported. While the fragment is started, a ReceiverNetwork is registered for battery-changed
 * broadcasts. onCreateView must run before onViewCreated, because the click handlers read binding.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.viewbinding.ViewBindings

import com.airbnb.lottie.LottieAnimationView
import com.pelmerio.mdm.backoffice.Common
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.changeLayersColor
import com.pelmerio.mdm.backoffice.receivers.ReceiverNetwork
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment

import com.pelmerio.mdm.needsFileAccess

class SetupFragmentApiGoogle : BaseSetupFragment() {

    /**
     * Receives broadcasts only between onStart and onStop, despite its name, since the filter
     * built in onStart holds only ACTION_BATTERY_CHANGED.
     */
    val usbListener: ReceiverNetwork = ReceiverNetwork(2)
    /**
     * Set only in onCreateView; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: Binding


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_setup_api_google, container, false)

        // Every view of the layout must be present, checked in layout order
        val btnBack = view.findRequiredViewAs<Button>(R.id.btn_back)
        val btnNext = view.findRequiredViewAs<Button>(R.id.btn_next)
        // These lookups discard their result and serve only as presence checks; a missing id
        // throws NullPointerException naming the resource.
        view.findRequiredViewAs<CardView>(R.id.card_sdk_google_large)
        view.findRequiredViewAs<CardView>(R.id.card_sdk_google_small)
        view.findRequiredViewAs<Guideline>(R.id.guideline_bottom)
        view.findRequiredViewAs<Guideline>(R.id.guideline_end)
        view.findRequiredViewAs<Guideline>(R.id.guideline_start)
        view.findRequiredViewAs<Guideline>(R.id.guideline_top)
        view.findRequiredViewAs<AppCompatImageView>(R.id.iv_icon_alert)
        view.findRequiredViewAs<AppCompatImageView>(R.id.iv_icon_alert_small)
        view.findRequiredViewAs<ImageView>(R.id.iv_usercircle)
        view.findRequiredViewAs<ImageView>(R.id.iv_usercircle_small)
        view.findRequiredViewAs<ImageView>(R.id.iv_usericon)
        view.findRequiredViewAs<ImageView>(R.id.iv_usericon_small)
        val loadingLarge = view.findRequiredViewAs<LottieAnimationView>(R.id.loading_animation)
        val loadingSmall = view.findRequiredViewAs<LottieAnimationView>(R.id.loading_animation_small)
        view.findRequiredViewAs<AppCompatTextView>(R.id.tv_filter_expl)
        view.findRequiredViewAs<AppCompatTextView>(R.id.tv_filter_expl_small)
        view.findRequiredViewAs<TextView>(R.id.tv_goog_api_title)

        // The cast assumes the layout's root is a ConstraintLayout and throws ClassCastException
        // otherwise.
        binding = Binding(
            view as ConstraintLayout,
            btnBack = btnBack,
            btnNext = btnNext,
            loadingLarge = loadingLarge,
            loadingSmall = loadingSmall,
        )

        return binding.root
    }

    // Looks up a child view of the inflated layout, failing the way generated view bindings do
    private fun <T : View> View.findRequiredViewAs(id: Int): T =
        ViewBindings.findChildViewById(this, id)
            ?: throw NullPointerException("Missing required view with ID: " + resources.getResourceName(id))


    /**
     * The order of checks gives file access priority: if needsFileAccess and isGentech are both
     * true, only AllFilesAccessGoogle is reached. It is called both from the Next button and from
     * the dialog's positive button.
     */
    fun continueSetupProcess() {
        val isGentech = setupViewModel.isGentech()

        val needsFileAccess = requireContext().needsFileAccess()
        if (needsFileAccess) {
            navController.navigateTo(Onboarding.AllFilesAccessGoogle)
        } else if (isGentech) {
            navController.navigateTo(Onboarding.LocationGoogle)
        } else {
            navController.navigateTo(Onboarding.PermissionRules)
        }
    }

    override fun onStart() {
        super.onStart()
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery intent to the receiver at once. When context is null, nothing is registered.
        val usbFilter = IntentFilter()
        usbFilter.addAction(Intent.ACTION_BATTERY_CHANGED)
        context?.registerReceiver(usbListener, usbFilter)
    }

    override fun onStop() {
        super.onStop()
        // Unregistering a receiver that was never registered, for example because context was null
        // in onStart, throws IllegalArgumentException. That case is logged only at debug level,
        // and any other exception is logged as an error.
        try {
            context?.unregisterReceiver(usbListener)
        } catch (e: IllegalArgumentException) {
            LLog.D(
                LLog.GetLogCategory(), "Couldn't unregister listeners - Not An Issue"
            )
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(), "Error stopping listeners", e
            )
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back always navigates to Common.Calabria, whatever state the setup is in.
        binding.btnBack.setOnClickListener {
            navController.navigateTo(Common.Calabria)
        }

        // Next is enabled on every view creation, with the filled background, regardless of any
        // check.
        binding.btnNext.apply {
            this.background = ContextCompat.getDrawable(context, R.drawable.btn_round_fill_enable)
            this.isEnabled = true
        }
        binding.btnNext.setOnClickListener {

            // Comparing with true makes a null instance or a null result count as not owner.
            // Cancelling the dialog only dismisses it, since it has no negative button and no
            // navigation runs.
            if (DevAdminReceiver.instance?.isOwner() != true) {
                val builder = AlertDialog.Builder(context)
                builder.setIcon(R.drawable.ic_alert_red)
                builder.setTitle("Attention")
                builder.setMessage("\nDevice owner has not been enabled!\n\nARE YOU SURE YOU WANT TO CONTINUE?")
                builder.setCancelable(true)
                builder.setPositiveButton(
                    "PROCEED ANYWAY"
                ) { _, _ ->
                    continueSetupProcess()
                }
                builder.show()
            } else {
                continueSetupProcess()
            }
        }

        // Both animation sizes get the same recolouring, since only one of them may be visible in
        // a given layout.
        binding.loadingLarge.changeLayersColor()
        binding.loadingSmall.changeLayersColor()
    }

    /**
     * Holds only the views used after creation; the other views of the layout are checked but not
     * kept.
     */
    private data class Binding(
        val root: ConstraintLayout,
        val btnBack: Button,
        val btnNext: Button,
        val loadingLarge: LottieAnimationView,
        val loadingSmall: LottieAnimationView,
    )
}
