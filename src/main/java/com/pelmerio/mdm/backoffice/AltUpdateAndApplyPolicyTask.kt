/*
 * Runs a device policy update as a fixed sequence of steps and streams progress to a coroutine
 * channel as pairs of state and localized message. Each step first sends a RUNNING message, then
 * does its work, mostly on the IO dispatcher: it registers the client, sends client details,
 * applies app restrictions, stores the prior policy config, fetches the new policy, creates rules
 * and applies the policy. One isOk flag is written by several step callbacks, and its final value
 * decides whether the last message reports success or errors. Afterwards, factory reset protection
 * is adjusted by comparing the stored prior config with a freshly read one.
 */
package com.pelmerio.mdm.backoffice

import com.google.gson.GsonBuilder
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy
import com.pelmerio.mdm.meshimer.R
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

/**
 * The helper is used for app restrictions and is passed, together with reason, to
 * updatePolicyConfig.
 */
class AltUpdateAndApplyPolicyTask (val helper: Helper, val reason: String) {
    
    /**
     * Must run inside a producer such as channelFlow or produce, because every progress update
     * goes through send, which suspends until the consumer takes it. The state stays RUNNING until
     * the final send.
     */
    suspend fun ProducerScope<Pair<WorkMdmUpdatePolicy.UpdatePolicyState, String?>>.run(){
                    var state = WorkMdmUpdatePolicy.UpdatePolicyState.RUNNING
                    val currentContext = PelmerioApp.instance.applicationContext
                    val resources = currentContext.resources
                    // The registerClient, updatePolicyConfig and applyPolicy callbacks write this
                    // in turn, so an earlier false is lost if a later callback writes true.
                    var isOk = false

                    LLog.D(
                        LLog.GetLogCategory(),
                        "[UP] Obtaining FB Id!"
                    )
                    var message = resources.getString(R.string.state_obtaining_fb_id_message)

                    send (Pair(state, message), )

                    // prefetch the Firebase ID
                    Helper.getFirebaseID()

                    message = resources.getString(R.string.state_setting_fb_id_message_message)
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[UP] Setting user ID!"
                    )
                    send (Pair(state, message), )

                    // Registration runs on IO, and its callback result feeds isOk.
                    withContext(Dispatchers.IO) {
                        (registerClient { isOk = it })
                    }

                    message = resources.getString(R.string.state_sending_client_details_message)
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[UP] Sending client details and keys!"
                    )
                    send (Pair(state, message), )

                    withContext(Dispatchers.IO) {
                        sendClientDetails()
                    }

                    message = resources.getString(R.string.state_sending_apps_message)
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[UP] Sending apps!"
                    )
                    send (Pair(state, message), )

                    // Only the package names are kept from each getApps result.
                    var userApps = Helper.getApps(0).map {
                        it.packageName
                    }.toMutableList()

                    var systemApps = Helper.getApps(1).map {
                        it.packageName
                    }.toMutableList()

                    // firstOrNull suspends until the disabled-apps flow emits once. A missing
                    // restrictions manager, helper or emission gives an empty list.
                    var allDisabledApps = (PelmerioApp.instance.restrictionsManager?.let {
                        it.helper?.allDisabledApps?.firstOrNull()
                    }?: emptyList<String>()).toMutableList()
                    withContext(Dispatchers.IO) {
                        helper.applyAppRestrictions(userApps, systemApps, allDisabledApps)
                    }

                    // The config in force before the update, or the default when none is stored,
                    // is saved as JSON under PREV_CONFIG before the new policy is fetched, so it
                    // records the pre-update state.
                    val prevPolicyConfig = Helper.getCurrentPolicyConfig()

                    val policyConfig = prevPolicyConfig ?: Preferences.defaultPolicyConfig

                    val serializedConfig = GsonBuilder()
                        .create()
                        .toJson(policyConfig)

                    with(GlobalSharedPreferences) {
                        put(
                            "PREV_CONFIG",
                            serializedConfig
                        )
                        apply()
                    }

                    message = resources.getString(R.string.state_getting_policy_config_message)
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[UP] Getting policy!"
                    )
                    send (Pair(state, message), )

                    // update policy
                    withContext(Dispatchers.IO) {
                        // this@run hands over the producer scope so the update can send its own
                        // progress. The message setter lets it change the local message, and its
                        // result callback updates isOk.
                        updatePolicyConfig(
                            helper,
                            reason,
                            policyConfig,
                            resources,
                            this@run,
                            { message = it },
                        ) { isOk = it }
                    }

                    LLog.D(
                        LLog.GetLogCategory(),
                        "[UP] Refresh restriction manager"
                    )
                    // Runs after the policy update and before rules are created and applied.
                    PelmerioApp.instance.let {
                        it.updateRestrictionManager()
                    }

                    message = resources.getString(R.string.state_creating_rules_message)
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[UP] Creating rules!"
                    )
                    send (Pair(state, message), )

                    // Rule creation runs on Default rather than IO.
                    withContext(Dispatchers.Default) { createRules() }

                    message = resources.getString(R.string.state_applying_policy_message)
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[UP] Applying policy!"
                    )
                    send (Pair(state, message), )
                    withContext(Dispatchers.IO) {
                        applyPolicy {
                            isOk = it

                        }
                    }
                    LLog.D(LLog.GetLogCategory(),
                        "[UP] Checking meta_apps and apps request for review")
                    withContext(Dispatchers.IO) {
                        checkAppsForReview()
                    }

                    // handle frp
                    if (AppDatabaseHelper.getFunctionType() == 0) {

                        LLog.D(
                            LLog.GetLogCategory(),
                            "[UP] [FRP] Checking FRP status"
                        )
                        // The config is read again after applyPolicy, while policyConfig still
                        // holds the pre-update config, so the two can be compared.
                        val newPolicy =
                            withContext(Dispatchers.IO) { currentPolicyConfig() }

                        // An explicit false disables FRP. Otherwise FRP is enabled only when the
                        // prior value was not true and the new value is true or null, or the new
                        // config is missing. For example, prev=null with new=true enables it,
                        // prev=true with new=true changes nothing, and prev=false with new=null
                        // enables it.
                        if (newPolicy?._frp == false) {
                            // now=FALSE
                            LLog.D(
                                LLog.GetLogCategory(),
                                "[UP] [FRP] Received FRP state change -> now=FALSE"
                            )

                            PelmerioApp.instance.let {
                                it.restrictionsManager?.helper?.setFactoryResetProtection(
                                    Restriction.DISABLED
                                )
                            }
                        } else  if (policyConfig._frp != true && newPolicy?._frp != false) {
                            // now=TRUE or unset, while it was not TRUE before
                            LLog.D(
                                LLog.GetLogCategory(),
                                "[UP] [FRP] Received FRP state change -> now=" + newPolicy?._frp + " (prev=" + policyConfig._frp + ")"
                            )
                             PelmerioApp.instance.let {
                                it.restrictionsManager?.helper?.setFactoryResetProtection(
                                    Restriction.ENABLED
                                )
                            }
                        }

                    }

                    LLog.D(
                        LLog.GetLogCategory(),
                        "[UP] All done!"
                    )

                    // Only the last value written to isOk decides whether the final message
                    // reports success or errors.
                    if (isOk) {
                        message = resources.getString(R.string.state_process_finished_message)
                        state = WorkMdmUpdatePolicy.UpdatePolicyState.FINISHED_SUCCESSFULLY
                        send (Pair(state, message))
                    } else {
                        message = resources.getString(R.string.state_process_finished_not_ok_message)
                        state = WorkMdmUpdatePolicy.UpdatePolicyState.FINISHED_WITH_ERRORS
                        send (Pair(state, message))
                    }
    }
}
