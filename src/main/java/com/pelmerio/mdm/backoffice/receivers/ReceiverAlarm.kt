/*
 * Handles the alarm that fires after a captive-network timeout. In a background coroutine it reads
 * the policy config on IO, then switches to Default to do the rest in order. It turns mobile data
 * back on if the captive-network feature is enabled, then restores the proxy, records the global
 * proxy preference and cancels its own alarm.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.handlers.KManager
import com.pelmerio.mdm.db.AppDatabase
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.koin.java.KoinJavaComponent.inject

class ReceiverAlarm : BroadcastReceiver() {

    /**
     * Lazily resolved from Koin; this is separate from the handler reached through
     * `restrictionsManager?.helper`.
     */
    private val helper: Helper by inject(Helper::class.java)

    @OptIn(DelicateCoroutinesApi::class)
    override fun onReceive(context: Context, intent: Intent) {
        GlobalScope.launch(Dispatchers.IO) {
            // Only the first emitted config is read; an empty flow or a null config yields false,
            // which skips the mobile-data step.
            val isFeatureEnabled = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._stop_mobile_data_on_captive_network ?: false

            withContext(Dispatchers.Default) {
                if (isFeatureEnabled) {
                    // re-enable mobile data
                    LLog.D(LLog.GetLogCategory(), "[MDS] Re-enable Mobile Data after captive network timeout ...")
                    // The result is null when the restrictions manager or its handler is absent,
                    // so there are three outcomes: true, false or null.
                    var isMobileDisableOpResult = PelmerioApp.instance.restrictionsManager?.helper?.setMobileDataRestricted(Restriction.ENABLED)
                    yield()
                    // Only an explicit false is warned about; null produces no warning.
                    if (isMobileDisableOpResult == false) {
                        // Below Android P, a false result is logged only when the handler is a
                        // KManager; from P on it is always logged.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                            // Below P only the KManager handler is reported
                            if (PelmerioApp.instance.restrictionsManager?.helper is KManager) {
                                LLog.W(LLog.GetLogCategory(), "[MDS] There might have been a problem restarting the mobile data connection !")
                            }
                        } else {
                            LLog.W(LLog.GetLogCategory(), "[MDS] There might have been a problem restarting the mobile data connection !")
                        }
                    }
                    // Short pause before restoring the proxy
                    delay(500L)
                }

                // Re-enable the proxy unless it was disabled temporarily
                if (helper.getProxyDisabledTemporary() == false) {
                    PelmerioApp.instance.restrictionsManager?.helper?.setProxyState(Restriction.ENABLED, false, 0)
                }
                // This is set to true even when the proxy call above was skipped or had no
                // handler.
                GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", true)
                // remove Alarm(s)
                val context = PelmerioApp.instance.applicationContext
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                val alarmIntent = Intent(context, ReceiverAlarm::class.java)
                // `AlarmManager.cancel` removes any alarm whose PendingIntent targets this
                // receiver with request code 0, so this intent and request code must match the
                // ones used to schedule it.
                var alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                am.cancel(alarmPendingIntent)
            }
        }

    }
}
