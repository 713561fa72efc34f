/*
 * Schedules the client's background jobs with WorkManager. setTasks reads intervals from the
 * stored app config on an IO coroutine, then enqueues five unique periodic jobs that need a
 * connected network. If the policy's proxy-restore flag is set, it also adds the presence job.
 * initScheduler enqueues a one-shot delayed WorkScheduler job. resetProxyPresenceUpdate cancels
 * the presence job and rebuilds it through initPresenceUpdate, which reads its repeat and flex
 * times from the policy repository. Each job's tag string is also its unique work name, so
 * repeated calls update or replace jobs rather than stacking copies.
 */
package com.pelmerio.mdm.backoffice.workers

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.jobs.WorkMdmClientConfiguration
import com.pelmerio.mdm.jobs.WorkMdmClientReporter
import com.pelmerio.mdm.jobs.WorkMdmClientStopReport
import com.pelmerio.mdm.jobs.WorkMdmClientUpdate
import com.pelmerio.mdm.jobs.WorkPolicyConfig
import com.pelmerio.mdm.jobs.WorkPresence
import com.pelmerio.mdm.jobs.WorkScheduler

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

class HeartbeatManager {

    /**
     * Shared by initScheduler and every job in setTasks, so those jobs wait until the device has a
     * connected network; the presence job is built without it.
     */
    val constraint = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * Each constant is passed as both the tag and the unique work name, so cancelUniqueWork with
     * the same string reaches the job enqueued under it.
     */
    companion object {
        private const val TAG_MDM_DELAY_START_JOB = "TAG_MDM_DELAY_START_JOB"
        private const val TAG_MDM_PRESENCE_START_JOB = "TAG_MDM_PRESENCE_START_JOB"
        private const val TAG_MDM_CLIENT_STOP_REPORT_JOB = "TAG_MDM_CLIENT_STOP_REPORT_JOB"
        private const val TAG_MDM_CLIENT_CONFIGURATION_JOB = "TAG_MDM_CLIENT_CONFIGURATION_JOB"
        private const val TAG_MDM_POLICY_CONFIG_JOB = "TAG_MDM_POLICY_CONFIG_JOB"
        private const val TAG_MDM_CLIENT_REPORT_JOB = "TAG_MDM_CLIENT_REPORT_JOB"
        private const val TAG_MDM_CLIENT_UPDATE_JOB = "TAG_MDM_CLIENT_UPDATE_JOB"
    }


    /**
     * initTime is in minutes. REPLACE cancels a still-pending request of the same name, so calling
     * with 5 and then with 10 leaves one job due 10 minutes after the second call. It then also
     * waits for the network constraint.
     */
    internal fun initScheduler(initTime: Long) {
        val workRequest: OneTimeWorkRequest =
            OneTimeWorkRequestBuilder<WorkScheduler>()
                .setInitialDelay(initTime, TimeUnit.MINUTES)
                .setConstraints(constraint)
                .addTag(TAG_MDM_DELAY_START_JOB)
                .build()

        WorkManager.getInstance(PelmerioApp.instance.applicationContext)
            .beginUniqueWork(TAG_MDM_DELAY_START_JOB, ExistingWorkPolicy.REPLACE, workRequest)
            .enqueue()

        LLog.D(
            LLog.GetLogCategory(),
            "Initialized time task: initScheduler with $initTime minutes delay"
        )
    }


    /**
     * Cancelling first means the following enqueue creates a new presence job instead of updating
     * the existing one.
     */
    fun resetProxyPresenceUpdate() {
        CoroutineScope(Dispatchers.IO).launch {
            val workmanager = WorkManager.getInstance(PelmerioApp.instance.applicationContext)
            workmanager.cancelUniqueWork(TAG_MDM_PRESENCE_START_JOB)
            initPresenceUpdate()
        }
    }


    /**
     * logtxt is used only in the log line; the scheduling does not depend on it.
     */
    fun setTasks(logtxt: String) {

        LLog.D(LLog.GetLogCategory(), "Scheduling timed tasks due to: $logtxt")

        // The database reads and enqueues happen on this IO coroutine, so setTasks returns before
        // any job is scheduled.
        CoroutineScope(Dispatchers.IO).launch {

            // Intervals in minutes; one day when the remote config has no value
            val config_interval = AppDatabaseHelper.getAppConfig().update_config_timeout?.toLong() ?: 24 * 60L
            // getAppConfig is called again for each interval; all four fall back to 1440 minutes
            // independently.
            val config_policy_interval = AppDatabaseHelper.getAppConfig().update_policy_config_timeout?.toLong() ?: 24 * 60L
            val config_key_handling_interval = AppDatabaseHelper.getAppConfig().update_app_reporting_timeout?.toLong() ?: 24 * 60L
            val config_update_interval = AppDatabaseHelper.getAppConfig().update_app_timeout?.toLong() ?: 24 * 60L

            // A null flag counts as false, which skips the presence job below.
            val config_restore_proxy = AppDatabaseHelper.getPolicyConfig()._global_proxy_restore ?: false



            LLog.D(
                LLog.GetLogCategory(), "Timeouts: config: $config_interval, keys:   " +
                        "$config_key_handling_interval, update: $config_update_interval, policy: $config_policy_interval"
            )

            // Fixed 30-minute period with a 20-minute flex window, so each run falls in the last
            // 20 minutes of its half hour, network permitting.
            val stopReport: PeriodicWorkRequest =
                PeriodicWorkRequestBuilder<WorkMdmClientStopReport>(
                    30, TimeUnit.MINUTES, 20, TimeUnit.MINUTES
                )
                    .setConstraints(constraint)
                    .addTag(TAG_MDM_CLIENT_STOP_REPORT_JOB)
                    .build()
            // UPDATE changes the spec of an already enqueued job with this name instead of
            // cancelling it, so calling setTasks again applies new intervals without duplicating
            // jobs.
            WorkManager.getInstance(PelmerioApp.instance.applicationContext)
                .enqueueUniquePeriodicWork(
                    TAG_MDM_CLIENT_STOP_REPORT_JOB, ExistingPeriodicWorkPolicy.UPDATE, stopReport
                )
            LLog.D(LLog.GetLogCategory(), "Initialized time task: initMdmClientStopReport")

            // Period comes from update_config_timeout with a 6-hour flex; with the 1440-minute
            // default, each run lands in the last six hours of the day-long period.
            val clientConfig: PeriodicWorkRequest =
                PeriodicWorkRequestBuilder<WorkMdmClientConfiguration>(
                    config_interval, TimeUnit.MINUTES, 360, TimeUnit.MINUTES
                )
                    .setConstraints(constraint)
                    .addTag(TAG_MDM_CLIENT_CONFIGURATION_JOB)
                    .build()
            WorkManager.getInstance(PelmerioApp.instance.applicationContext)
                .enqueueUniquePeriodicWork(
                    TAG_MDM_CLIENT_CONFIGURATION_JOB, ExistingPeriodicWorkPolicy.UPDATE, clientConfig
                )
            LLog.D(LLog.GetLogCategory(), "Initialized time task: initMdmClientConfiguration")

            val policyConfig: PeriodicWorkRequest =
                PeriodicWorkRequestBuilder<WorkPolicyConfig>(
                    config_policy_interval, TimeUnit.MINUTES, 360, TimeUnit.MINUTES
                )
                    .setConstraints(constraint)
                    .addTag(TAG_MDM_POLICY_CONFIG_JOB)
                    .build()
            WorkManager.getInstance(PelmerioApp.instance.applicationContext)
                .enqueueUniquePeriodicWork(
                    TAG_MDM_POLICY_CONFIG_JOB, ExistingPeriodicWorkPolicy.UPDATE, policyConfig
                )
            LLog.D(LLog.GetLogCategory(), "Initialized time task: initPolicyConfigUpdate")

            // Period comes from update_app_reporting_timeout with a 4-hour flex.
            val reporter: PeriodicWorkRequest =
                PeriodicWorkRequestBuilder<WorkMdmClientReporter>(
                    config_key_handling_interval, TimeUnit.MINUTES, 240, TimeUnit.MINUTES
                )
                    .addTag(TAG_MDM_CLIENT_REPORT_JOB)
                    .setConstraints(constraint)
                    .build()
            WorkManager.getInstance(PelmerioApp.instance.applicationContext)
                .enqueueUniquePeriodicWork(
                    TAG_MDM_CLIENT_REPORT_JOB, ExistingPeriodicWorkPolicy.UPDATE, reporter
                )
            LLog.D(LLog.GetLogCategory(), "Initialized time task: initMdmClientReporter")

            // Period comes from update_app_timeout with an 8-hour flex.
            val downloader: PeriodicWorkRequest =
                PeriodicWorkRequestBuilder<WorkMdmClientUpdate>(
                    config_update_interval, TimeUnit.MINUTES, 480, TimeUnit.MINUTES
                )
                    .addTag(TAG_MDM_CLIENT_UPDATE_JOB)
                    .setConstraints(constraint)
                    .build()
            WorkManager.getInstance(PelmerioApp.instance.applicationContext)
                .enqueueUniquePeriodicWork(
                    TAG_MDM_CLIENT_UPDATE_JOB, ExistingPeriodicWorkPolicy.UPDATE, downloader
                )
            LLog.D(LLog.GetLogCategory(), "Initialized time task: initMdmClientUpdate")

            // When the flag is false, nothing here touches a presence job that is already
            // enqueued.
            if (config_restore_proxy)
                initPresenceUpdate()


            // Logged once the five enqueue calls return; the presence enqueue runs in its own
            // coroutine and may not have happened yet.
            LLog.D(LLog.GetLogCategory(), "Schedule complete!")

        }
    }


    // Runs on the application scope so the presence job outlives the caller's coroutine
    internal fun initPresenceUpdate() {
        PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
            // Takes the first emission of the policy flow. A null row or null field falls back to
            // the value in Preferences.defaultPolicyConfig.
            val timeinterval = AppDatabase.policyConfigRepository.getPolicyConfig().first()
                ?._global_proxy_restore_time_repeat ?: Preferences.defaultPolicyConfig._global_proxy_restore_time_repeat
            // The flow is collected a second time for the flex value, so both values come from
            // separate reads.
            val flexinterval = AppDatabase.policyConfigRepository.getPolicyConfig().first()
                ?._global_proxy_restore_time_flex ?: Preferences.defaultPolicyConfig._global_proxy_restore_time_flex

            // Unlike the other jobs, these times are in seconds. For example, a repeat of 3600 and
            // a flex of 600 runs about once an hour, within the last ten minutes of each hour.
            val presence: PeriodicWorkRequest =
                PeriodicWorkRequestBuilder<WorkPresence>(timeinterval!!.toLong(), TimeUnit.SECONDS, flexinterval!!.toLong(), TimeUnit.SECONDS)
                    .addTag(TAG_MDM_PRESENCE_START_JOB)
                    .build()
            // With UPDATE, a call from setTasks reuses an existing presence job. After
            // resetProxyPresenceUpdate has cancelled it, this call creates a fresh one.
            WorkManager.getInstance(PelmerioApp.applicationContext())
                .enqueueUniquePeriodicWork(
                    TAG_MDM_PRESENCE_START_JOB, ExistingPeriodicWorkPolicy.UPDATE, presence
                )
            LLog.D(LLog.GetLogCategory(), "Initialized time task: initPresenceUpdate")
        }
    }


}
