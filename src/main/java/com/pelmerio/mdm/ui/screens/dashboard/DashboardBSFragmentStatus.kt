/*
 * Shows a status row, made of a label and a status text view, for each of five components: global
 * proxy, debug mode, VPN, app detect and core service. onViewCreated starts one child coroutine
 * per view-model StateFlow. Each coroutine collects only while the view lifecycle is STARTED and
 * passes every ComponentState to handleViewsForState along with that row's two views. The binding
 * must already be set in onCreateView, because the collectors read it.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

import com.pelmerio.mdm.databinding.FragmentDashboardBsStatusBinding
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.base.BaseBottomSheetDialogFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class DashboardBSFragmentStatus: BaseBottomSheetDialogFragment() {

    private lateinit var binding: FragmentDashboardBsStatusBinding
    private val dashboardStatusViewModel: DashboardStatusViewModel by viewModels()
    /**
     * Created on the first LoadingData state and then reused, so every row that is loading shows
     * this same drawable instance.
     */
    private var loadingAnimationDrawable : AnimatedVectorDrawableCompat? = null

    @SuppressLint("ResourceType")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_dashboard_bs_status, container, false)
        binding = FragmentDashboardBsStatusBinding.bind(view)

        return view
    }

    /**
     * Only LoadingData and HaveData change the views; any other state leaves the row as it was.
     */
    private fun ComponentState.handleViewsForState(labelView: AppCompatTextView, statusView: AppCompatTextView) {
        when (this) {
            is ComponentState.LoadingData -> {
                if(loadingAnimationDrawable == null){
                    loadingAnimationDrawable = AnimatedVectorDrawableCompat.create(
                        requireContext(), R.drawable.little_loading_anim)
                }
                // The intrinsic-bounds variant sizes the animation from its own dimensions, so no
                // explicit setBounds is needed here.
                labelView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    loadingAnimationDrawable, null, null, null)
                loadingAnimationDrawable?.start()
                statusView.text = requireContext().resources.getString(R.string.component_state_loading)
            }
            is ComponentState.HaveData -> {
                // The icon is chosen by the label's view id; an id not listed falls back to the
                // wheel1 drawable.
                val iconDrawable: Drawable? = when (labelView.id) {
                    R.id.tvAppDetectLabel -> ContextCompat.getDrawable(
                        requireContext(), R.drawable.ic_app_detect)
                    R.id.tvCoreServiceLabel -> ContextCompat.getDrawable(
                        requireContext(), R.drawable.ic_cogs)
                    R.id.tvDebugModeLabel -> ContextCompat.getDrawable(
                        requireContext(), R.drawable.ic_debug_mode)
                    R.id.tvGlobalProxyLabel -> ContextCompat.getDrawable(
                        requireContext(), R.drawable.ic_sphere)
                    R.id.tvVPNLabel -> ContextCompat.getDrawable(
                        requireContext(), R.drawable.vpn)
                    else -> ContextCompat.getDrawable(
                        requireContext(), R.drawable.wheel1)
                }.also {
                    // Converts 24 dp to pixels, so a density of 2.0 gives a 48x48 box. This is
                    // needed because setCompoundDrawables below draws with the bounds the drawable
                    // already has.
                    it?.setBounds(
                        0,
                        0,
                        (24f * requireContext().resources.displayMetrics.density).toInt(),
                        (24f * requireContext().resources.displayMetrics.density).toInt())
                    // The icon gets the attention colour only when isActive is false; true and
                    // null both use ripple_core.
                    it?.setTint(ContextCompat.getColor(
                        requireContext(),
                        when (this.isActive) {
                            false -> R.color.colorNoticeAttention
                            else -> R.color.ripple_core
                        })
                    )
                }
                labelView.setCompoundDrawables(
                    iconDrawable,
                    null,
                    null,
                    null
                )
                // A null customStateText falls back to the shared unknown-state string.
                statusView.text = (this.customStateText ?: requireContext().resources.getText(R.string.component_state_unknown))
                // A non-null customColorResId wins; otherwise the colour follows isActive, with
                // null getting the neutral dashboard text colour.
                statusView.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        this.customColorResId
                            ?: when (this.isActive) {
                                true -> R.color.componentStateActive
                                false -> R.color.colorNoticeAttention
                                null -> R.color.colorDashboardText
                            }
                    )
                )
            }
            else -> {}
        }
    }

    // Collects the flow while the view lifecycle is started, restarting on each lifecycle cycle
    private fun CoroutineScope.observeOnLifecycleAsync(
        flow: StateFlow<ComponentState>,
        onCollectDo: ((componentState : ComponentState) -> Unit)
    ) = async {
        // Suspends until the view lifecycle is destroyed. Collection is cancelled whenever the
        // view drops below STARTED and starts again on return, so a StateFlow replays its current
        // value on each restart.
        viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // collectLatest cancels an unfinished handler when a newer state arrives; the handlers
            // here do not suspend, so each value is applied in full.
            flow.collectLatest(onCollectDo)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleScope.launch {
            // Awaits all five observers together, so this coroutine stays suspended for as long as
            // they keep collecting, and awaitAll fails as soon as any one of them fails.
            awaitAll(
                observeOnLifecycleAsync(dashboardStatusViewModel.globalProxyState) {
                    it.handleViewsForState(binding.tvGlobalProxyLabel, binding.tvGlobalProxyStatusLabel)
                },
                observeOnLifecycleAsync(dashboardStatusViewModel.debugModeState) {
                    it.handleViewsForState(binding.tvDebugModeLabel, binding.tvDebugModeStatusLabel)
                },
                observeOnLifecycleAsync(dashboardStatusViewModel.vpnState) {
                    it.handleViewsForState(binding.tvVPNLabel, binding.tvVPNStatusLabel)
                },
                observeOnLifecycleAsync(dashboardStatusViewModel.appDetectState) {
                    it.handleViewsForState(binding.tvAppDetectLabel, binding.tvAppDetectStatusLabel)
                },
                observeOnLifecycleAsync(dashboardStatusViewModel.coreServiceState) {
                    it.handleViewsForState(binding.tvCoreServiceLabel, binding.tvCoreServiceStatusLabel)
                }
            )
        }

    }
}
