/*
 * Arms a repeating wake-up broadcast to ReceiverAlarm whose period comes from the stored captive
 * check timeout.
 */
package com.pelmerio.mdm.backoffice

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.pelmerio.mdm.backoffice.receivers.ReceiverAlarm
import com.pelmerio.mdm.db.AppDatabaseHelper

class AlarmScheduler(val context: Context) {

    suspend fun scheduleAlarm() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, ReceiverAlarm::class.java)
        // Fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a repeat call
        // replaces the earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val captiveConfig = AppDatabaseHelper.getAppConfig()
        // Timeout is in seconds; null falls back to 120, giving 120000 ms.
        val captiveConfigDelay = (captiveConfig.captive_check_timeout?.toLong() ?: 120L) * 1000

        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + captiveConfigDelay,
            captiveConfigDelay,
            pendingIntent
        )
    }
}
