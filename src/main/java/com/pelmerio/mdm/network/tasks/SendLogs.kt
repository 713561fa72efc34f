package com.pelmerio.mdm.network.tasks

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.UploadManager
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.network.NetResult
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.interfaces.ServiceUninstall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent.inject
import java.io.File

/** The two jobs its callers name: kind 0 uploads the log files, kind 1 asks whether this device may be uninstalled. */
class SendLogs(private val kind: Int = 0) {
    private val helper: Helper by inject(Helper::class.java)

    /** Uploads the log file (and the rotated one) to the app config's log server, then calls back. */
    fun invoke(doOnSuccess: () -> Unit, doOnFailure: () -> Unit) {
        PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
            val appConfig = AppDatabaseHelper.getAppConfig()
            val ok = runCatching {
                UploadManager().uploadFileToServer(File(LLog.pathToLogFiles, LLog.LogFileName),
                    File(LLog.pathToLogFiles, LLog.LogFileNameOld), appConfig.logs_upload_path!!, appConfig.logs_user.orEmpty(), appConfig.logs_pass.orEmpty(),
                    "${helper.getInstanceID()}-${LLog.LogFileName}", object : UploadManager.UploadManagerCallback {
                        override fun onResponse(success: Boolean) = if (success) doOnSuccess() else doOnFailure()
                    })
            }
            if (ok.isFailure) doOnFailure()
        }
    }

    /** Server check: 2xx allows (Success), any other status refuses (Failure), no answer is a NetworkError. */
    suspend fun retrieve(instanceId: String): NetResult = try {
        val port = helper.getConfigPort()
        val response = NetworkApi("${if (port == 5001) "http" else "https"}://${helper.getConfigServer()}:$port").getInstance().build()
            .create(ServiceUninstall::class.java).getPolicyUninstall(helper.getConnAuth(), instanceId).execute()
        if (response.isSuccessful) NetResult.Success else NetResult.Failure
    } catch (e: Exception) {
        LLog.E(LLog.GetLogCategory(), "[-UNINSTALL-] check failed", e); NetResult.NetworkError
    }
}
