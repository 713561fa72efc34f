package com.pelmerio.mdm.backoffice.workers

import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.workDataOf
import com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy

/** The policy update (WorkMdmUpdatePolicy) to enqueue at once, with the reason the back office is told. */
fun makeExpeditedWorkRequest(reason: String): OneTimeWorkRequest = OneTimeWorkRequestBuilder<WorkMdmUpdatePolicy>()
    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
    .setInputData(workDataOf("reason" to reason)).build()
