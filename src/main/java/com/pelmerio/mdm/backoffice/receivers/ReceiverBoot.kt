/*
 * On boot, once filtering credentials are registered, resets debug mode and then, on the app-wide
 * scope and IO dispatcher, activates the core, reads the stored policy config, schedules heartbeat
 * work, enqueues an expedited checkup and starts the on-demand VPN with modes taken from that
 * config. The inProgress flag lets only the first coroutine on a given receiver instance run past
 * the debug reset.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.WorkManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.workers.HeartbeatManager
import com.pelmerio.mdm.backoffice.workers.makeExpeditedWorkRequest
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.network.VpnOnDemand
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.firstOrNull
import org.koin.java.KoinJavaComponent.inject
import java.util.Random

class ReceiverBoot : BroadcastReceiver() {

    /**
     * Set before activateCore and never cleared here, so a second launch on the same instance
     * resets debug mode, logs and returns.
     */
    var inProgress: Boolean = false

    private val helper: Helper by inject(Helper::class.java)

    override fun onReceive(context: Context, intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PelmerioApp.applicationContext().createDeviceProtectedStorageContext()
        }

        if (helper.filteringCredentialsRegistered) {
            val scope = PelmerioApp.getInstance().applicationScope
            scope.launch(Dispatchers.IO) {
                // STEP 1: Reset debug mode state
                AppDatabase.runtimeAppStatusRepository.updateDebugModeState(false)

                if(inProgress) {
                    LLog.D(LLog.GetLogCategory(), "Already started on boot sequence!")
                    return@launch
                } else {
                    inProgress = true
                }

                helper.activateCore()

                // Null when the flow completes without emitting; every later config-driven choice
                // then falls back to its default.
                val pc = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()


                // STEP 2: Start heartbeat scheduler
                if(pc?._global_proxy_restore == true) {
                    // Presence updates start only when the config sets _global_proxy_restore to
                    // true, while the scheduler below always starts, with an initial delay of 0 to
                    // 119 from nextInt(120).
                    HeartbeatManager().initPresenceUpdate()
                }

                // random initial delay
                HeartbeatManager().initScheduler(Random().nextInt(120).toLong())


                // STEP 3: Immediately run EXPEDITED checkup after boot
                val request = makeExpeditedWorkRequest("device_boot")
                WorkManager.getInstance(PelmerioApp.getInstance().applicationContext).enqueue(request)



                // ++++ VPN ON-DEMAND STARTED FROM HERE +++++
                val wantVpnGenericMode = pc?._is_vpn_generic_mode ?: Preferences.defaultPolicyConfig._is_vpn_generic_mode ?: true

                // With no config, generic mode comes from the default policy config, or is true if
                // that is also null, and filtering stays on because wantGlobalProxyOff is false.
                val wantGlobalProxyOff = pc?._global_proxy_off ?: false

                LLog.I(LLog.GetLogCategory(), "[-VPN-] Want to start with VPN Type: " + (if(wantVpnGenericMode) "GENERIC MODE (co-op+allow)" else "NON-GENERIC MODE (exclusive+deny)") + " | Filtering disabled: " + wantGlobalProxyOff)
                VpnOnDemand.start(PelmerioApp.getInstance().applicationContext, wantVpnGenericMode, wantGlobalProxyOff)
                // ++++ /VPN ON-DEMAND STARTED FROM HERE +++++
            }
        } else {
            // Without registered credentials nothing is scheduled or started on boot.
            LLog.D(LLog.GetLogCategory(), "User never logged in!")
        }
    }

}
