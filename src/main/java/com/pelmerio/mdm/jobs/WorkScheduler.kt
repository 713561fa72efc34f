package com.pelmerio.mdm.jobs

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelmerio.mdm.backoffice.workers.HeartbeatManager

/** The delayed start (after boot or an update of the app): schedules the periodic jobs again. */
class WorkScheduler(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        HeartbeatManager().setTasks("delayed start")
        return Result.success()
    }
}
