/*
 * Builds the dashboard's status indicators for five components (global proxy, debug mode, VPN, app
 * detection and the core service), each as a StateFlow of ComponentState held in viewModelScope
 * and starting as Nothing. Each flow turns one boolean source (a shared preference, the runtime
 * status row, the policy config with the accessibility check, or the Core flag) into HaveData with
 * a localized active or inactive string and, for debug mode and VPN, a colour resource. Any
 * exception in a pipeline becomes LoadingData. The two database-backed flows start eagerly and
 * follow every status emission; the others read their source once each time they start and are
 * shared only while subscribed.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import android.content.res.Resources
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.services.isAccessibilityServiceEnabled
import com.pelmerio.mdm.backoffice.services.Core
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.RuntimeAppStatus
import com.pelmerio.mdm.meshimer.R
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform

class DashboardStatusViewModel : ViewModel() {

    companion object {
        /**
         * 30 seconds, that is 30000 ms, used as stopTimeoutMillis: a subscriber returning within
         * that window reuses the running upstream and its current value instead of restarting it.
         */
        val STATE_LOADING_TIMEOUT = TimeUnit.SECONDS.toMillis(30)
    }

    /**
     * Taken from the application context, so strings resolve against the app's configuration
     * rather than an activity's.
     */
    val res: Resources = PelmerioApp.getInstance().applicationContext.resources

    /**
     * The preference is read once per upstream start, so a later change to the flag shows only
     * after the flow has stopped for lack of subscribers and been collected again.
     */
    val globalProxyState = flow<ComponentState> {
        val isGlobalProxyActive = GlobalSharedPreferences.getBoolean("IS_GLOBAL_PROXY_ENABLED", false)
        val proxyStateMsg = if (isGlobalProxyActive) {
            res.getString(R.string.component_app_state_active)
        } else {
            res.getString(R.string.component_app_state_inactive)
        }
        emit(ComponentState.HaveData(isGlobalProxyActive, proxyStateMsg, null))
    }.catch {
        // A failure is shown as loading, and the StateFlow keeps that value until the upstream
        // runs again.
        emit(ComponentState.LoadingData)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(stopTimeoutMillis = STATE_LOADING_TIMEOUT),
        ComponentState.Nothing
    )

    /**
     * flowOn moves only the repository query onto Dispatchers.IO; transform and stateIn run on
     * viewModelScope's dispatcher. Eagerly starts collection at construction and keeps it until
     * the ViewModel is cleared.
     */
    val debugModeState = AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().flowOn(Dispatchers.IO)
        .transform<RuntimeAppStatus?, ComponentState> {
            // A missing status row counts as inactive: null gives false, the inactive string and
            // R.color.componentStateActive, while an active debug mode gets the attention colour.
            val isDebugModeActive = it?.isDebugModeActive ?: false
            emit(
                ComponentState.HaveData(
                    isDebugModeActive,
                    if (isDebugModeActive)
                        res.getString(R.string.component_app_state_active)
                    else
                        res.getString(R.string.component_app_state_inactive),
                    if (isDebugModeActive)
                        R.color.colorNoticeAttention
                    else
                        R.color.componentStateActive
                )
            )
        }.catch {
            emit(ComponentState.LoadingData)
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = ComponentState.Nothing
        )

    val vpnState = AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().flowOn(Dispatchers.IO)
        .transform<RuntimeAppStatus?, ComponentState> {
            // Same null-as-inactive rule as debug mode, but the colours come from the VPN
            // indicator resources.
            val isVPNActive = it?.isVPNActive ?: false
            emit(
                ComponentState.HaveData(
                    isVPNActive,
                    if (isVPNActive)
                        res.getString(R.string.component_app_state_active)
                    else
                        res.getString(R.string.component_app_state_inactive),
                    if (isVPNActive)
                        R.color.vpn_active_indicator_state
                    else
                        R.color.vpn_inactive_indicator_state
                )
            )
        }.catch {
            emit(ComponentState.LoadingData)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, ComponentState.Nothing)

    val appDetectState = flow<ComponentState> {
        // The policy config is queried four times, each query taking only its first emission; a
        // config that emits nothing yields nulls everywhere.
        val appDetectAction = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._app_detect_action_type

        // Groups counts as set only when exactly true; channels and AI chats count only when their
        // value is non-blank. For example, a null action, groups false and channels "  " all fail,
        // giving not available.
        val isWhatsAppGroupsRulesSet = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._whatsapp_block_groups
        val isWhatsAppChannelsRulesSet = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._whatsapp_block_channels?.isNotBlank()
        val isWhatsAppAiChatsRulesSet = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._whatsapp_block_ai_chats?.isNotBlank()

        // Checked in every case but used only when some rule is set.
        val isAccessibilityServiceStarted = isAccessibilityServiceEnabled(PelmerioApp.getInstance().applicationContext)
        // Without any app-detect or WhatsApp rule the component is reported as not available
        if (appDetectAction == null && isWhatsAppGroupsRulesSet != true && isWhatsAppChannelsRulesSet != true && isWhatsAppAiChatsRulesSet != true) {
            // A null active flag marks the component as neither on nor off.
            emit(
                ComponentState.HaveData(
                    null,
                    res.getString(R.string.component_app_state_not_available),
                    null
                )
            )
        } else {
            val appDetectMsg =
                if (isAccessibilityServiceStarted)
                    res.getString(R.string.component_app_state_active)
                else
                    res.getString(R.string.component_app_state_inactive)
            emit(ComponentState.HaveData(isAccessibilityServiceStarted, appDetectMsg, null))
        }
    }.catch {
        emit(ComponentState.LoadingData)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(stopTimeoutMillis = STATE_LOADING_TIMEOUT),
        ComponentState.Nothing
    )

    val coreServiceState = flow<ComponentState> {
        // Core.isStarted is sampled once per upstream start, not observed.
        val isStarted = Core.isStarted
        val coreServiceMsg = if (isStarted) {
            res.getString(R.string.component_app_state_active)
        } else {
            res.getString(R.string.component_app_state_inactive)
        }
        emit(ComponentState.HaveData(isStarted, coreServiceMsg, null))
    }.catch {
        emit(ComponentState.LoadingData)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(stopTimeoutMillis = STATE_LOADING_TIMEOUT),
        ComponentState.Nothing
    )
}
