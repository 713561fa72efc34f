package com.pelmerio.mdm.backoffice.receivers

import android.net.Uri
import android.util.Base64
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.MigrationManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.pelmerio.mdm.network.tasks.GetConfig

/*
 * DevAdminReceiver's steps that need MigrationManager, GetConfig and Helper's restartCore/sendStopReport,
 * none of which builds yet. Once they do, this file joins the build and DevAdminReceiver calls these
 * two from onDisabled and onTransferOwnershipComplete, where its comments say.
 */
internal fun DevAdminReceiver.sendDisabledReport(helper: Helper) {
        if (helper.filteringCredentialsRegistered) {
            helper.sendStopReport("devAdminDisabled")
        }
}

internal fun DevAdminReceiver.migrateAfterOwnershipTransfer(helper: Helper) {
        val instance = PelmerioApp.getInstance()
        // The work runs in the application scope so it is not bound to this callback returning.
        // The core is restarted and the config fetched before the provider is queried.
        instance.applicationScope.launch {
            helper.restartCore()
            LLog.D(
                LLog.GetLogCategory(),
                "[-MIG-] Fetching application config at onTransferOwnerComplete"
            )
            GetConfig(10).retrieveMDMClientConfiguration("first_install", true)

            // Query migration

            val url = Uri.parse("content://com.pelmerio.mdm.provider")
            val cursor =
                PelmerioApp.getInstance().applicationContext.contentResolver.query(
                    url,
                    arrayOf("migrationProcess", "username", "password", "server_host", "mode","packageName"),
                    null,
                    null,
                    null
                )

            // Reading the credentials to use for MDM Enrollment
            var migrationProcess = false
            var username = ""
            var password = ""
            var server = ""
            var mode = ""
            var oldPackageName = ""
            // A null cursor leaves all values at their defaults, so only the "Started: false" log
            // follows.
            cursor?.use { cursor ->
                val migrationProcessIndex = cursor.getColumnIndex("migrationProcess")
                val usernameIndex = cursor.getColumnIndex("username")
                val passwordIndex = cursor.getColumnIndex("password")
                val serverIndex = cursor.getColumnIndex("server_host")
                val modeIndex = cursor.getColumnIndex("mode")
                val oldPackageNameIndex = cursor.getColumnIndex("packageName")

                // If the migrationProcess, username or password column is missing, every value
                // keeps its default, so migrationProcess stays false and no migration starts.
                if (migrationProcessIndex == -1 || usernameIndex == -1 || passwordIndex == -1) {
                    null
                } else {
                    // Only the first row is read. An empty cursor leaves the defaults in place.
                    if (cursor.moveToFirst()) {
                        // Only the exact string "true" enables migration. Any other value,
                        // including null, counts as false.
                        migrationProcess = cursor.getString(migrationProcessIndex) == "true"
                        username = cursor.getString(usernameIndex)
                        password = cursor.getString(passwordIndex)
                        server = cursor.getString(serverIndex)
                        mode = cursor.getString(modeIndex)
                        oldPackageName = cursor.getString(oldPackageNameIndex)
                    }
                }
            }
            // The password is stored Base64 encoded
            val decodedBytes = Base64.decode(password, Base64.DEFAULT)
            val decodedString = String(decodedBytes, Charsets.UTF_8)
            LLog.I(LLog.GetLogCategory(), "[-MIG-] Migration Process Started: $migrationProcess")
            if (migrationProcess) {
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Username: $username")
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Password: <hidden>")
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Server: $server")
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Mode: $mode")
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Old package name: $oldPackageName")
                val supportedModes = listOf("OWNER", "KNOX")

                // Any blank credential, or a mode other than OWNER or KNOX, goes to the fallback
                // instead of starting migration with partial data.
                if(username.isBlank() || decodedString.isBlank() || server.isBlank() || mode.isBlank() || mode !in supportedModes){
                    PelmerioApp.getInstance().applicationScope.launch (Dispatchers.Main){
                        MigrationManager.startMDMMigrationFallback()
                    }
                } else {
                    PelmerioApp.getInstance().applicationScope.launch (Dispatchers.IO){
                        MigrationManager.startMDMMigration(username, decodedString, mode,server, oldPackageName)

                    }
                }
            }

        }
}

/** Incomplete migration data or an unsupported mode: nothing is migrated; the user sets the app up as on a fresh install. */
private fun MigrationManager.startMDMMigrationFallback() =
    LLog.W(LLog.GetLogCategory(), "[-MIG-] Migration data incomplete: setup runs as on a fresh install")
