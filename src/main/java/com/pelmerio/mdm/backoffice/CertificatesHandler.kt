/*
 * Runs certificate downloads in the background and reports their progress.
 * getAvailableCertificates asks GetSSLCertData for the available certificate entries, then
 * enqueues one WorkManager DownloadWorker per valid entry, tagged TYPE_CERTIFICATE. The init block
 * watches the work carrying that same tag and turns it into a map from downloaded file name to
 * work state. Failed or unusable responses are turned into exceptions that carry localized
 * messages. PelmerioApp.instance must be set before the shared instance or the method is first
 * used.
 */
package com.pelmerio.mdm.backoffice

import android.webkit.URLUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.workers.DownloadWorker
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.Failure
import com.pelmerio.mdm.network.NetResult
import com.pelmerio.mdm.network.Success
import com.pelmerio.mdm.network.entities.RemoteFilesResponseData
import com.pelmerio.mdm.network.tasks.GetSSLCertData
import goldzweigapps.com.core.collections.isNotNullOrEmpty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CertificatesHandler {
    /**
     * A work item appears only once its output data holds a non-empty DOWNLOAD_RESULT_FILENAME, so
     * work that is queued or has no output is left out of the map.
     */
    val certsDownloadProgressLD: LiveData<Map<String, WorkInfo.State>>

    init {
        // The tag is filtered again after the query, and distinctUntilChanged then skips an
        // emission when the filtered list equals the previous one.
        certsDownloadProgressLD = WorkManager.getInstance(PelmerioApp.instance!!.applicationContext).getWorkInfosByTagLiveData("TYPE_CERTIFICATE")
            .map { it.filter { it.tags.contains("TYPE_CERTIFICATE") } }
            .distinctUntilChanged()
            .map { workData ->
                // Map each downloaded file name to the state of its work
                val result = LinkedHashMap<String, WorkInfo.State>()
                workData.forEach {
                    // Empty output is treated the same as no output, so the work is skipped.
                    val outputData = if (it.outputData != Data.EMPTY) it.outputData else null
                    // If two works report the same file name, the later one in the list overwrites
                    // the earlier state in the map.
                    outputData?.getString("DOWNLOAD_RESULT_FILENAME")
                        ?.takeIf { fileName -> fileName.isNotEmpty() }
                        ?.let { fileName -> result[fileName] = it.state }
                }
                result
            }
    }

    companion object {
        /**
         * A single shared instance is created on first access. Creating it reads
         * PelmerioApp.instance, so first access before that is set throws.
         */
        val instance: CertificatesHandler by lazy {
            CertificatesHandler()

        }
    }

    /**
     * Retrieve all available certificates, and run one-time worker for download each of them
     */
    suspend fun getAvailableCertificates() {
        // The resources are read before switching to the IO dispatcher and are used only to build
        // the error messages thrown below.
        val localizedRes = PelmerioApp.instance!!.applicationContext.resources
        withContext(Dispatchers.IO) {
            when (val availableCerts = GetSSLCertData.instance.getAvailableCerts(null)) {
                is Success -> {
                    (availableCerts.valueReceived as? List<RemoteFilesResponseData.RemoteFileEntry>)
                        ?.takeIf { it.isNotNullOrEmpty() }
                        ?.run {
                            // A Success whose value is not a list, or is an empty list, throws
                            // parse_or_empty_fail through the elvis below.
                            forEach {
                                val baseDownloadPath = PelmerioApp.instance!!.applicationContext.cacheDir.absolutePath

                                // Every entry with an empty file name gets the same unique work
                                // name, TYPE_CERTIFICATE_certificate.crt. For example, with two
                                // such entries, REPLACE lets the second request cancel the first.
                                val fileName = if (it.file.isNotEmpty()) it.file else "certificate.crt"

                                // return@forEach skips only this entry, and the loop goes on with
                                // the next one.
                                if (it.download.isEmpty() || !URLUtil.isValidUrl(it.download)) {
                                    LLog.E(LLog.GetLogCategory(), "[CERT] Can't download certificate from empty or invalid URL (${it.download})")
                                    return@forEach
                                }

                                PelmerioApp.instance!!.recreateNetDownloadManagerScope()
                                // Work is unique per file name, and REPLACE cancels any existing
                                // work with that name. The request waits until a network
                                // connection is available. Its tag matches the LiveData query, so
                                // its state shows up in certsDownloadProgressLD.
                                WorkManager.getInstance(PelmerioApp.instance!!.applicationContext)
                                    .beginUniqueWork(
                                        "TYPE_CERTIFICATE_" + fileName,
                                        ExistingWorkPolicy.REPLACE,
                                        OneTimeWorkRequestBuilder<DownloadWorker>()
                                            .addTag("TYPE_CERTIFICATE")
                                            .setConstraints(Constraints.Builder()
                                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                                .build())
                                            .setInputData(workDataOf(
                                                "DOWNLOAD_URL" to it.download,
                                                "DOWNLOAD_PATH" to baseDownloadPath,
                                                "DOWNLOAD_FILE_NAME" to fileName,
                                                "DOWNLOAD_TYPE" to "TYPE_CERTIFICATE",
                                                "EXECUTE_SUCCESS_BLOCK" to true
                                            ))
                                            .build()
                                    )
                                    .enqueue()
                            }
                        } ?: throw Exception(localizedRes.getString(R.string.parse_or_empty_fail))
                }
                is Failure -> {
                    LLog.E(LLog.GetLogCategory(), "[CERTS] error: ${availableCerts.exception}")

                    // AuthFailure and Unauthorized both produce the credentials message, and any
                    // other failure produces the common error.
                    when (availableCerts.exception) {
                        NetResult.AuthFailure -> {
                            throw Exception(localizedRes.getString(R.string.credentials_test_fail))
                        }
                        NetResult.EmptyOrParseResponseError -> {
                            throw Exception(localizedRes.getString(R.string.parse_or_empty_fail))
                        }
                        NetResult.Unauthorized -> {
                            throw Exception(localizedRes.getString(R.string.credentials_test_fail))
                        }
                        else -> {
                            throw Exception(localizedRes.getString(R.string.common_error))
                        }
                    }
                }
                else -> {
                    // This covers any NetResult that is neither Success nor Failure.
                    LLog.E(LLog.GetLogCategory(), "[CERTS] unknown error: $availableCerts")
                    throw Exception(localizedRes.getString(R.string.common_error))
                }
            }
        }
    }
}
