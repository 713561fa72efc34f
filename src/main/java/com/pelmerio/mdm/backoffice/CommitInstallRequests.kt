/*
 * Installs a list of APK files together as one full-install package session. Each file is streamed
 * into the session under its own entry, and the session is committed only if at least one copy
 * succeeded. Failures are logged rather than thrown, and every failure path returns an empty list.
 * Completion is reported later through a broadcast to this package.
 */
package com.pelmerio.mdm.backoffice

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import com.pelmerio.mdm.PelmerioApp
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher because the stream copies and fsync calls block.
 */
suspend fun List<File>.commitInstallRequests(): List<File> = withContext(Dispatchers.IO) {
    val context = PelmerioApp.instance.applicationContext

    val pkgInstaller = context.packageManager.packageInstaller
    val sessionParams = PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL
    )

    // Stays null when createSession throws, and the check below turns that into an empty result.
    var sessionID: Int? = null
    try {
        sessionID = pkgInstaller.createSession(sessionParams)
    } catch (e: Exception) {
        LLog.E(
            LLog.GetLogCategory(),
            "[APK-UTILS] Could not create session",
            e
        )
    }

    if (sessionID == null) {
        return@withContext emptyList<File>()
    }

    val session = try {
        pkgInstaller.openSession(sessionID)
    } catch (e: Exception) {
        LLog.E(
            LLog.GetLogCategory(),
            "[APK-UTILS] Could not open session",
            e
        )
        null
    }

    session ?: return@withContext emptyList<File>()

    // An empty input has still opened a session, so that session is abandoned rather than left
    // open.
    if (this@commitInstallRequests.isEmpty()) {
        session.abandon()
        return@withContext emptyList<File>()
    }

    // Entry names come from the index, so the third file is written as COSU2 and each entry stays
    // distinct.
    val enqueueResults: List<Pair<File, Boolean>> = mapIndexed { index, file ->
        // Copy the file into the session
        // A failed copy is only logged, and the remaining files are still written into the same
        // session.
        val result = try {
            FileInputStream(file).use { inputStream ->
                session.openWrite("COSU$index", 0, -1).use { outputStream ->
                    inputStream.copyTo(outputStream)
                    // Flushes the written bytes to storage before the stream closes.
                    session.fsync(outputStream)
                }
            }
            true
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(),
                "[APK-UTILS] Error occurred while adding stream to session",
                e
            )
            false
        }
        if (!result) {
            LLog.E(
                LLog.GetLogCategory(),
                "[APK-UTILS] Failed to enqueue ${file.name}"
            )
        }
        Pair(file, result)
    }

    // Keep only the successfully enqueued files. If there are any, then
    // commit the package installation.
    val successFiles = enqueueResults.filter { it.second }.ifEmpty { null }

    successFiles?.let {
        return@withContext try {
            // The session ID doubles as the request code. The mutable flag lets the installer add
            // its status extras to the broadcast.
            session.commit(
                PendingIntent.getBroadcast(
                    context,
                    sessionID,
                    Intent("com.pelmerio.mdm.INSTALL_COMPLETE").setPackage(context.packageName),
                    PendingIntent.FLAG_MUTABLE
                ).intentSender
            )
            // Returns the copied files, not the install outcome, which arrives asynchronously.
            successFiles.map { it.first }
        } catch (e: Exception) {
            LLog.E(
                LLog.GetLogCategory(),
                "[APK-UTILS] Could not commit on session $sessionID",
                e
            )
            emptyList()
        } finally {
            try {
                session.close()
            } catch (e: Exception) {
                LLog.E(
                    LLog.GetLogCategory(),
                    "[APK-UTILS] Could not close session $sessionID",
                    e
                )
            }
        }
    }
    // Reached only when every copy failed, so the partly written session is discarded.
    session.abandon()
    return@withContext emptyList<File>()
}
