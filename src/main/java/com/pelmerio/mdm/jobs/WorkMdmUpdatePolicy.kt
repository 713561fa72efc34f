/*
 * Runs the policy task as a coroutine WorkManager job. Each (state, message) pair the task sends
 * is published as "message" progress, and only the final pair decides the Result and the output
 * message.
 */
package com.pelmerio.mdm.jobs

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.pelmerio.mdm.backoffice.AltUpdateAndApplyPolicyTask
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.flow.channelFlow

/** Fetches, stores and applies the policy (AltUpdateAndApplyPolicyTask); each step's message is its progress, the last one its output. */
class WorkMdmUpdatePolicy(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Only FINISHED_SUCCESSFULLY at the end of the stream yields success; a stream that ends on
     * RUNNING counts as failure.
     */
    enum class UpdatePolicyState { RUNNING, FINISHED_SUCCESSFULLY, FINISHED_WITH_ERRORS }

    override suspend fun doWork(): Result {
        // If the task sends nothing, this default makes the job fail with a null message.
        var last: Pair<UpdatePolicyState, String?> = UpdatePolicyState.FINISHED_WITH_ERRORS to null
        // A missing "reason" input is passed to the task as an empty string.
        channelFlow { with(AltUpdateAndApplyPolicyTask(Helper(), inputData.getString("reason") ?: "")) { run() } }
            .collect { last = it; setProgress(workDataOf("message" to it.second)) }
        val out = workDataOf("message" to last.second)
        return if (last.first == UpdatePolicyState.FINISHED_SUCCESSFULLY) Result.success(out) else Result.failure(out)
    }

    /** Expedited work runs as a foreground service before API 31. */
    override suspend fun getForegroundInfo() = ForegroundInfo(1003,
        NotificationCompat.Builder(applicationContext, "com.pelmerio.notification.GENERIC").setSmallIcon(R.drawable.notification_empty)
            .setContentText(applicationContext.getString(R.string.state_getting_policy_config_message)).build())
}
