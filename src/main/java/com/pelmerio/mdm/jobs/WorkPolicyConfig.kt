/*
 * A blocking Worker whose only step is to enqueue the expedited request built from
 * "update_policy_auto" and then report success.
 */
package com.pelmerio.mdm.jobs

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.pelmerio.mdm.backoffice.workers.makeExpeditedWorkRequest

/** The periodic policy refresh: runs the policy update. */
class WorkPolicyConfig(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // The returned Operation is not awaited, so success means only that the request was handed
        // over.
        WorkManager.getInstance(applicationContext).enqueue(makeExpeditedWorkRequest("update_policy_auto"))
        return Result.success()
    }
}
