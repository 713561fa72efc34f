/*
 * Checks whether the MDM client still holds permission to apply restrictions and, if it does not,
 * sends a stop report with reason "sdkInactive". It returns success either way, so the permission
 * result never changes the work outcome.
 */
package com.pelmerio.mdm.jobs

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.PelmerioApp.Companion.getInstance
import org.koin.java.KoinJavaComponent.inject

class WorkMdmClientStopReport(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    private val helper: Helper by inject(Helper::class.java)

    override fun doWork(): Result {
        LLog.D(
            LLog.GetLogCategory(),
            "[-SDK-] Checking if MDM client still has permission to apply restrictions"
        )
        // Get permission status
        val result = getInstance().restrictionsManager?.helper?.apiPermissionState == true

        if (result) {
            LLog.D(LLog.GetLogCategory(), "[-SDK-] Permission granted")
        } else {
            LLog.D(LLog.GetLogCategory(), "[-SDK-] Permission denied")
            // The report goes through the Koin-injected helper, not the restrictionsManager helper
            // that was read above.
            helper.sendStopReport("sdkInactive")
        }

        return Result.success()
    }
}
