/*
 * Fetches the policy config from the server for the user group of the stored config. It persists
 * either the received config or, when the request fails or the payload is not a PolicyConfig, the
 * supplied prevConfig, clearing wasAllOk in those cases. On success it sends a RUNNING state with
 * a storing message through the channel. It then compares the received config with the stored one
 * to decide whether to stop DCAS or flag DetectCurrentAppService for rearming. If the VPN is
 * active and the generic-mode value changed, it restarts the VPN before storing the new config.
 */
package com.pelmerio.mdm.backoffice

import android.content.res.Resources
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy.UpdatePolicyState
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.Failure
import com.pelmerio.mdm.network.Success
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import com.pelmerio.mdm.network.tasks.GetConfig

/**
 * Rama alt: orquesta la recepción de policyConf y la guarda; si falla, se guarda la configuración previa.
 */
internal suspend fun altUpdatePolicyFlow(
    reason: String,
    msg: Ref.ObjectRef<String>,
    res: Resources,
    flowCollector: ProducerScope<Pair<UpdatePolicyState, String?>>,
    wasAllOk: Ref.BooleanRef,
    prevConfig: PolicyConfig
) {
    val currentPolicyConf = Helper.getCurrentPolicyConfig()
    // When no config is stored yet, a null user group is passed to the request.
    val userGroup = currentPolicyConf?._user_group
    val httpResponse = GetConfig(reason).retrievePolicyConf(userGroup)
    when (httpResponse) {
        is Success -> {
            // A safe cast, so a Success whose payload is not a PolicyConfig is treated like a
            // failure.
            val retrievedPolicyConf = httpResponse.valueReceived as? PolicyConfig
            if (retrievedPolicyConf == null) {
                wasAllOk.element = false
                LLog.E(LLog.GetLogCategory(), "[UP] Policy not received or malformed. Defaulting")
                // Reinserting prevConfig keeps the stored policy at its earlier state, and the
                // return skips every later step.
                AppDatabase.policyConfigRepository.insert(prevConfig)
                return
            }

            msg.element = res.getString(R.string.state_storing_policy_config_message)
            // send suspends until the channel accepts the pair, so the caller sees this state
            // before any DCAS or VPN work starts.
            flowCollector.send(Pair(UpdatePolicyState.RUNNING, msg.element))

            // The new config is only inserted at the end, so this read still returns the
            // previously stored policy to compare against.
            val currentPolicyConfPost = Helper.getCurrentPolicyConfig()
            // With no stored config, neither the DCAS stop nor the rearm check runs.
            if (currentPolicyConfPost != null) {
                // stop DCAS if the received policy no longer requires it
                if (!retrievedPolicyConf.shouldDCASRun()) {
                    LLog.W(
                        LLog.GetLogCategory(),
                        "[UP] DCAS needs to stop - no config or force_ac found in the last pc"
                    )
                    // Stopping DCAS takes precedence, and the rearm comparison in the else branch
                    // is not evaluated.
                    stopDCAS(PelmerioApp.instance.applicationContext)
                } else if ((retrievedPolicyConf._app_detect_action_type != null &&
                            retrievedPolicyConf._app_detect_action_type != currentPolicyConfPost._app_detect_action_type) ||
                    (retrievedPolicyConf._whatsapp_block_groups != null &&
                            retrievedPolicyConf._whatsapp_block_groups != currentPolicyConfPost._whatsapp_block_groups) ||
                    (retrievedPolicyConf._whatsapp_block_channels != null &&
                            retrievedPolicyConf._whatsapp_block_channels != currentPolicyConfPost._whatsapp_block_channels) ||
                    (retrievedPolicyConf._whatsapp_block_ai_chats != null &&
                            retrievedPolicyConf._whatsapp_block_ai_chats != currentPolicyConfPost._whatsapp_block_ai_chats)
                ) {
                    // The label is the first non-null field in this order; for example, with only
                    // whatsapp_block_channels set and changed, it reads WB_CHANNELS.
                    val causedBy: String =
                        when {
                            retrievedPolicyConf._app_detect_action_type != null -> "APP_DETECT"
                            retrievedPolicyConf._whatsapp_block_groups != null -> "WB_GROUPS"
                            retrievedPolicyConf._whatsapp_block_ai_chats != null -> "WB_AI_CHAT"
                            else -> "WB_CHANNELS"
                        }
                    LLog.W(LLog.GetLogCategory(), "[UP] Rearm DetectAppService - reason: $causedBy")
                    DetectCurrentAppService.needsRearming = true
                }
            }

            // firstOrNull takes the first emitted status, or null if the flow completes without
            // one, which skips the VPN block.
            val runtimeStatus = AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().firstOrNull()
            // For example, a previous value of null, a new value of true and an active VPN trigger
            // a restart, while a new null value never does.
            if (runtimeStatus != null && prevConfig._is_vpn_generic_mode != retrievedPolicyConf._is_vpn_generic_mode
                && retrievedPolicyConf._is_vpn_generic_mode != null
                && runtimeStatus.isVPNActive
            ) {
                if (retrievedPolicyConf._app_detect_action_type != null) {
                    LLog.W(LLog.GetLogCategory(), "[-VPN-] Rearm DetectAppService because VPN config is different")
                    DetectCurrentAppService.needsRearming = true
                }
                // withContext suspends until the restart finishes, so the insert below happens
                // only after the VPN has been restarted.
                withContext(Dispatchers.Default) {
                    altUpdateVpnRestart(retrievedPolicyConf, runtimeStatus)
                }
            }

            // Inserting last keeps the earlier reads of the stored config pointing at the previous
            // policy during all comparisons.
            AppDatabase.policyConfigRepository.insert(retrievedPolicyConf)
        }
        is Failure -> {
            wasAllOk.element = false
            LLog.E(LLog.GetLogCategory(), "[UP] Error receiving policy. Defaulting")
            // On a transport failure the previous config is written back, the same as with a
            // malformed payload.
            AppDatabase.policyConfigRepository.insert(prevConfig)
        }
    }
}
