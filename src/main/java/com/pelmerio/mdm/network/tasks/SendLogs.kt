package com.pelmerio.mdm.network.tasks

import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.network.NetResult
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.buildDefaultOkHttpClient
import com.pelmerio.mdm.network.interfaces.ServiceUninstall
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.koin.java.KoinJavaComponent.inject

/** Log upload and the uninstall permission check (callers: SendLogs() and SendLogs(1)). */
class SendLogs(val variant: Int = 0) {
    private val helper: Helper by inject(Helper::class.java)

    /** Posts the app's log file to the log server the app config names, with its log user. */
    suspend fun invoke(doOnSuccess: () -> Unit, doOnFailure: () -> Unit) = withContext(Dispatchers.IO) {
        val ok = try {
            val config = AppDatabaseHelper.getAppConfig()
            val log = File(LLog.pathToLogFiles, LLog.LogFileName)
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("username", config.logs_user.orEmpty()).addFormDataPart("password", config.logs_pass.orEmpty())
                .addFormDataPart("file", log.name, (if (log.exists()) log.readBytes() else ByteArray(0)).toRequestBody()).build()
            buildDefaultOkHttpClient(false).newCall(Request.Builder().url(config.logs_upload_path!!).post(body).build())
                .execute().use { it.isSuccessful }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-LOGS-] Upload failed", e)
            false
        }
        if (ok) doOnSuccess() else doOnFailure()
    }

    /** Whether the back office lets this device be uninstalled: PENDING approved, FAILURE refused, ERROR no answer. */
    suspend fun retrieve(instanceId: String): NetResult = withContext(Dispatchers.IO) {
        val port = helper.getConfigPort()
        try {
            val code = NetworkApi("${if (port == 5001) "http" else "https"}://${helper.getConfigServer()}:$port").getInstance().build()
                .create(ServiceUninstall::class.java).getPolicyUninstall(helper.getConnAuth(), instanceId).execute().code()
            if (code in 200..299) NetResult.PENDING else NetResult.FAILURE
        } catch (e: Exception) {
            NetResult.ERROR
        }
    }
}
