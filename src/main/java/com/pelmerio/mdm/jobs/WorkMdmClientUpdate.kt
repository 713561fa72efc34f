package com.pelmerio.mdm.jobs

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.pelmerio.mdm.backoffice.workers.UpdateManager
import com.pelmerio.mdm.network.Success

/** The periodic self-update: asks for the newest version of the app and downloads it when it is newer than this one. */
class WorkMdmClientUpdate(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val manager = UpdateManager()
        val found = manager.getUpdateVersion()
        @Suppress("DEPRECATION")
        val current = applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionCode
        if (found is Success && (manager.version?.toIntOrNull() ?: 0) > current) manager.getUpdate(null, null, null)
        return if (found is Success) Result.success() else Result.retry()
    }
}
