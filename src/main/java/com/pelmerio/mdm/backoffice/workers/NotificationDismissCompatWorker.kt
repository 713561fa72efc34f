/*
 * A WorkManager job that clears one notification, whose id comes from its input data; it succeeds
 * only when an id is given and NotificationsManager.clearNotification does not throw.
 */
package com.pelmerio.mdm.backoffice.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class NotificationDismissCompatWorker (appContext: Context, private val params: WorkerParameters) :
    Worker(appContext, params) {

    companion object {
        /**
         * One minute, 60000 ms; this class never reads it.
         */
        val DEFAULT_AUTO_DISMISS_TIME_MS = TimeUnit.MINUTES.toMillis(1)
    }

    @Override
    override fun doWork(): Result {
        // A missing key or a non-Int value, e.g. a Long, yields -1, which fails the work.
        val notificationId = params.inputData.keyValueMap.get("notification_id") as? Int ?: -1

        return if (notificationId != -1) {
            val result = runCatching { NotificationsManager.clearNotification(notificationId) }
            if (result.isFailure)
                Result.failure()
            else
                Result.success()
        }
        else
            Result.failure()
    }
}
