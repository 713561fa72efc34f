/*
 * Runs a WorkManager job that downloads one file through a Koin-scoped network download manager
 * and reports the outcome as a WorkManager Result. The input data decides the file type. For an
 * APK, the success step checks the saved file and reads its package name and version code from the
 * archive. It then either hands the APK to the restrictions manager's installer, optionally
 * deleting it afterwards, or just reports success. Certificate downloads pass their success step
 * to CertificateDownloadCallback. The download manager field is set at the start of doWork and
 * stays null before that.
 */
package com.pelmerio.mdm.backoffice.workers

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.NetworkDownloadManger
import java.io.File
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.StringQualifier

class DownloadWorker(context: Context, val params: WorkerParameters) : CoroutineWorker(context, params) {

    var networkDownloadManager: NetworkDownloadManger? = null

    override suspend fun doWork(): Result {
        // A missing type falls through to the failure branch; a missing URL, path or file name
        // becomes an empty string and is passed on unchanged.
        val type = params.inputData.getString("DOWNLOAD_TYPE")
        val url = params.inputData.getString("DOWNLOAD_URL") ?: ""
        val path = params.inputData.getString("DOWNLOAD_PATH") ?: ""
        val fileName = params.inputData.getString("DOWNLOAD_FILE_NAME") ?: ""
        val deleteAfter = params.inputData.getBoolean("DELETE_AFTER", false)
        // The install step runs unless the caller sets this flag to false, while deletion after
        // install happens only if DELETE_AFTER is set.
        val shouldExecuteBlock = params.inputData.getBoolean("EXECUTE_SUCCESS_BLOCK", true)

        LLog.I(LLog.GetLogCategory(), "[-DWN-] type: $type")
        LLog.I(LLog.GetLogCategory(), "[-DWN-] url: $url")
        LLog.I(LLog.GetLogCategory(), "[-DWN-] path: $path")
        LLog.I(LLog.GetLogCategory(), "[-DWN-] fileName: $fileName")

        // Get or create the Koin scope of the network downloader
        val scope = GlobalContext.get().getOrCreateScope("networkDownloading", StringQualifier("networkDownloader"))
        // getOrCreateScope returns the existing scope with this id if there is one, so repeated
        // runs reuse the same scope instead of creating a new one each time.
        networkDownloadManager = scope.get<NetworkDownloadManger>()

        // Each download branch yields null when the manager is null, so result is nullable and the
        // final return maps null to failure.
        val result = when(type){
            "TYPE_APK" -> {
                LLog.D(LLog.GetLogCategory(), "[-DWN-] Apk download url: $url")

                networkDownloadManager?.let {
                    it.downloadFile(
                        dwnCall = it.dwnService.downloadApk(url, it.authHeader, it.authHeader),
                        fileName = fileName,
                        fileDownloadPath = path
                    ) {
                        LLog.D(LLog.GetLogCategory(), "[-DWN-] APK download onSuccess")

                        // The path and name are joined with the platform separator, so path
                        // "/data/dl" and name "a.apk" give "/data/dl/a.apk".
                        val apkFile = File(path + File.separator + fileName)
                        // Stays false when the file is missing, so the success step then reports a
                        // failed outcome.
                        var internalResult: Boolean = false

                        if (apkFile.exists()) {
                            LLog.I(
                                LLog.GetLogCategory(),
                                "[-DWN-] APK $fileName downloaded successfully !"
                            )
                            // If the archive cannot be parsed, the name falls back to
                            // "no.package.name" and the version to "0".
                            val packageName = PelmerioApp.instance.applicationContext
                                .packageManager
                                .getPackageArchiveInfo(apkFile.absolutePath, 0)?.packageName
                                ?: "no.package.name"
                            val packageVersion = (PelmerioApp.instance.applicationContext
                                .packageManager
                                .getPackageArchiveInfo(apkFile.absolutePath, 0)?.versionCode ?: 0).toString()
                            LLog.I(
                                LLog.GetLogCategory(),
                                "[-DWN-] APK Package name = $packageName - version: $packageVersion!"
                            )

                            val isGenericDevice = runBlocking {
                                AppDatabaseHelper.getFunctionType() == 0
                            }

                            if (shouldExecuteBlock) {
                                internalResult =
                                    PelmerioApp.instance.restrictionsManager?.helper?.installApk(
                                        apkFile, packageName, packageVersion
                                    ) ?: false
                                LLog.I(LLog.GetLogCategory(), "[-DWN-] Internal result : $internalResult")

                                // The file is removed only after a successful install with
                                // DELETE_AFTER set, so a failed install leaves the APK on disk.
                                if (internalResult == true && deleteAfter) {
                                    apkFile.delete()
                                }
                            } else {
                                LLog.I(LLog.GetLogCategory(), "[-DWN-] No need to execute block. All done.")
                                // With the install step skipped, an existing downloaded file alone
                                // counts as success.
                                internalResult = true
                            }
                        } else {
                            LLog.E(
                                LLog.GetLogCategory(),
                                "[-DWN-] Failed to download APK! - File not found"
                            )
                        }
                        // This Boolean goes back to downloadFile as the outcome of the success
                        // step.
                        return@downloadFile internalResult
                    }
                }
            }
            "TYPE_CERTIFICATE" -> {
                networkDownloadManager?.let {
                    it.downloadFile(
                        dwnCall = it.dwnService.downloadCertificate(url, it.authHeader, it.authHeader),
                        fileName = fileName,
                        fileDownloadPath = path,
                        doOnSuccess = CertificateDownloadCallback(path, fileName, shouldExecuteBlock)
                    )
                }
            }
            else -> {
                // Any other type fails at once without starting a download.
                Result.failure()
            }
        }

        LLog.I(LLog.GetLogCategory(), "[-DWN-] Work result: $result")

        return result ?: Result.failure()
    }

    /**
     * Uses notification id 1002 in both paths, so the foreground notification keeps the same id
     * whichever way it is built.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {

        val notification: Notification? = NotificationsManager.createDefaultNotificationForChannelId(
            "com.pelmerio.notification.GENERIC", 1002,
            null, PelmerioApp.instance.applicationContext.resources.getString(R.string.ota_update_notification_message))

        // When NotificationsManager returns no notification, a minimal one is built on the same
        // channel with the system download icon and the update message.
        if (notification == null) {
            val builder = NotificationCompat.Builder(PelmerioApp.instance.applicationContext, "com.pelmerio.notification.GENERIC")
            builder.setSmallIcon(android.R.drawable.stat_sys_download)

            builder.setContentText(
                PelmerioApp.instance.applicationContext.resources.getString(R.string.ota_update_notification_message))

            return ForegroundInfo(1002, builder.build())
        }

        return ForegroundInfo(1002, notification)
    }
}
