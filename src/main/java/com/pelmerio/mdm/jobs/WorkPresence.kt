package com.pelmerio.mdm.jobs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelmerio.mdm.backoffice.receivers.ReceiverPresenceOnReceive

/** The periodic proxy presence: re-arms the global proxy after the policy's delay when the policy says so. */
class WorkPresence(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        ReceiverPresenceOnReceive().run()
        return Result.success()
    }
}
