/*
 * Shows a status notification and then reports the device's unique keys to the server as a
 * blocking WorkManager job. doWork builds the notification from the application resources and
 * posts it under id 1002 if one was created. It then blocks its worker thread on an IO coroutine
 * that sends the keys. Any thrown exception requests a retry; otherwise the job succeeds.
 */
package com.pelmerio.mdm.jobs

import android.app.NotificationManager
import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.backoffice.workers.NotificationsManager
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.pelmerio.mdm.PelmerioApp.Companion.getInstance

class WorkMdmClientReporter(val context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {


    override fun doWork(): Result {
        // Display Notification
        val app = getInstance().applicationContext
        val res = app.resources

        val notification = NotificationsManager.createDefaultNotificationForChannelId(
            channelId = "com.pelmerio.notification.GENERIC",
            id = 1002,
            title = res.getString(R.string.notification_title_control),
            message = res.getString(R.string.notification_content_appReport)
        )
        // When no notification is created, posting is skipped and the report still goes out.
        if (notification != null) {
            val notificationManager: NotificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(1002, notification)
        }
        // Report status to server
        try {
            // runBlocking holds the Worker's background thread until sending finishes, so the
            // result reflects the real outcome of the report.
            runBlocking(Dispatchers.IO) {
                // The report runs within doWork, so the worker waits for it to finish.
                LLog.D(LLog.GetLogCategory(), "Report status to server...")
                NetworkManager.sendUniqueKeys()
            }
        } catch (e: Exception) {
            LLog.D(LLog.GetLogCategory(), "Report status to server did not complete: ${e.message}")
            // Unlike the configuration worker, a failed report asks WorkManager to reschedule with
            // backoff instead of giving up.
            return Result.retry()
        }

        // Success is returned once the report has completed without throwing.
        return Result.success()
    }
}
