/*
 * Shows a status notification and then requests the MDM client configuration as a WorkManager
 * coroutine job. doWork moves onto the IO dispatcher and calls getAppConfigUpdate. That method
 * logs on the main dispatcher, posts the notification when one is built, and then calls GetConfig.
 * Any exception thrown on that path becomes a failure result.
 */
package com.pelmerio.mdm.jobs

import android.app.NotificationManager
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.NotificationsManager
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import com.pelmerio.mdm.PelmerioApp.Companion.getInstance
import org.koin.java.KoinJavaComponent.inject
import com.pelmerio.mdm.network.tasks.GetConfig

class WorkMdmClientConfiguration(val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    private val helper: Helper by inject(Helper::class.java)

    override suspend fun doWork() = coroutineScope {
        withContext(Dispatchers.IO) {
            try {
                getAppConfigUpdate()
                Result.success()
            } catch (e: Exception) {
                // Any exception, including one from the configuration request, ends this run with
                // failure rather than retry, so WorkManager does not back off and rerun it.
                Result.failure()
            }
        }
    }

    private suspend fun getAppConfigUpdate() {
        // Only the log call switches to the main dispatcher; the notification and the request then
        // continue on the IO context set by doWork.
        withContext(Dispatchers.Main) {
            LLog.D(LLog.GetLogCategory(), "Updating mdm client configuration...")
        }

        val app = getInstance().applicationContext
        val res = app.resources

        val notification = NotificationsManager.createDefaultNotificationForChannelId(
            channelId = "com.pelmerio.notification.GENERIC",
            id = 1002,
            title = res.getString(R.string.notification_title_control),
            message = res.getString(R.string.notification_content_appConfigConfig)
        )
        // A null notification skips posting, but the configuration request below still runs.
        if (notification != null) {
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The id 1002 is also used by the reporter worker, so whichever worker posts last
            // replaces the other's notification.
            notificationManager.notify(1002, notification)
        }

        // This runs inside doWork's try, so an exception thrown here turns the whole run into a
        // failure.
        GetConfig(10).retrieveMDMClientConfiguration("update_mdm_configuration_auto", false)
    }
}
