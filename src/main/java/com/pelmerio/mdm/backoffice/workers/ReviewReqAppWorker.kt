/*
 * Queues a background job that sends a list of package names for review and, once the server
 * accepts them, records them in the local database. start builds a one-time request that needs a
 * network connection, stores the names as a string array in its input data, and appends it to one
 * named unique work chain, so each new request waits behind the earlier ones. doWork reads that
 * array back, calls sendReviewReq and maps a successful response to success and anything else,
 * including missing input, to failure. sendReviewReq turns a thrown exception into a made-up 500
 * response, so doWork handles every outcome as a response.
 */
package com.pelmerio.mdm.backoffice.workers

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.network.ReqReviewAppsNM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

class ReviewReqAppWorker(context: Context, val params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        fun start(apps:List<String>) {
            // An empty list enqueues nothing, so doWork never runs with zero names.
            if (apps.isEmpty())
                return

            val appsToReviewArr = apps.toTypedArray()

            val request = OneTimeWorkRequestBuilder<ReviewReqAppWorker>()
                .addTag("REQUEST_APP_REVIEW_WORK_TAG")
                .setConstraints(
                    Constraints(
                        requiredNetworkType = NetworkType.CONNECTED,
                        requiresBatteryNotLow = false,
                        requiresCharging = false,
                        requiresDeviceIdle = false,
                        requiresStorageNotLow = false,
                        contentTriggerMaxDelayMillis = -1,
                        contentTriggerUpdateDelayMillis = -1,
                        contentUriTriggers = setOf<Constraints.ContentUriTrigger>().let {
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) it.toSet() else setOf()
                        }
                    )
                )
                .setInputData(
                    workDataOf(
                        "PACKAGE_NAMES" to appsToReviewArr
                    )
                ).build()

            LLog.D(LLog.GetLogCategory(), "[-RRA-] About to request for review : ${appsToReviewArr.joinToString()}")

            WorkManager.getInstance(PelmerioApp.appContext).beginUniqueWork(
                "REQUEST_APP_REVIEW_WORK",
                ExistingWorkPolicy.APPEND,
                request
            ).enqueue()

            LLog.D(LLog.GetLogCategory(), "[-RRA-] done.")
        }
    }

    override suspend fun doWork(): Result {

        // The safe cast gives null if the key is absent or holds another type; a null list skips
        // the network call entirely and ends in failure below.
        val appNames = (params.inputData.keyValueMap["PACKAGE_NAMES"] as? Array<String>)?.toList()
        val response = appNames?.let {
            withContext(Dispatchers.Main) { LLog.D(LLog.GetLogCategory(), "[-RRA-] Sending: ${it.joinToString()}") }
            sendReviewReq(it)
        }

        // A null response means there was no input to send, so it takes the failure path.
        if( response!=null && response.isSuccessful ) {
            withContext(Dispatchers.Main) { LLog.D(LLog.GetLogCategory(), "[-RRA-] Job successful") }
            return Result.success()
        }

        // For the made-up 500 built in sendReviewReq this reads "Unknown error".
        val errStr = response?.errorBody()?.string()
        withContext(Dispatchers.Main) { LLog.D(LLog.GetLogCategory(), "[-RRA-] Job FAILED ! $errStr") }
        // Failure rather than retry, so WorkManager does not run this request again.
        return Result.failure()
    }

    suspend fun sendReviewReq(appNames:List<String>): Response<*> {

        withContext(Dispatchers.Main) { LLog.D(LLog.GetLogCategory(), "[-RRA-] About to call the new API ...") }

        val resp : Response<*> = try {
            ReqReviewAppsNM.sendAppsForReview(appNames)
        }
        catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-RRA-] Error making the call", e)
            // Any exception becomes a 500 error response, letting doWork treat thrown calls and
            // server errors alike.
            Response.error<ResponseBody>(500, "Unknown error".toResponseBody())
        }

        withContext(Dispatchers.Main) {
            LLog.D(LLog.GetLogCategory(), "[-RRA-] Call finished ${if(resp.isSuccessful) "OK" else "NOT OK!"}")
            if(!resp.isSuccessful) {
                LLog.E(LLog.GetLogCategory(), "[-RRA-] Error : (${resp.code()}) ${resp.errorBody()}")
            }
        }

        // Returning before the database write means only names the server accepted are stored.
        if(!resp.isSuccessful)
            return resp

        withContext(Dispatchers.Main) {
            LLog.D(LLog.GetLogCategory(), "[-RRA-] Adding to DB") }

        AppDatabase.reviewReqAppsRepository.addMultipleApps(appNames)

        return resp
    }

}
