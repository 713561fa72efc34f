/*
 * Handles Android's device-admin callbacks and lets the app check and give up device-owner rights.
 * The companion `prepare` builds a shared receiver with the admin ComponentName and
 * DevicePolicyManager, and `isOwner` reads that service. Enable and disable callbacks record the
 * admin state in setup settings on an IO coroutine. Disabling also sends a stop report when
 * filtering credentials are registered. After an ownership transfer it restarts the core and
 * fetches config, then reads migration credentials from a content provider and starts either a
 * full migration or a fallback.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PersistableBundle
import android.util.Base64

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.MigrationManager
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.tasks.GetConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.java.KoinJavaComponent.inject

class DevAdminReceiver : DeviceAdminReceiver() {
    companion object {
        /**
         * Holds the receiver built by `prepare`; receivers that Android creates for callbacks are
         * separate objects whose componentName and dPM stay null.
         */
        var instance: DevAdminReceiver? = null

        /** The receiver the app reads, with its admin component and the DevicePolicyManager; set at the app's start. */
        fun prepare(context: Context) {
            instance = DevAdminReceiver().apply {
                componentName = ComponentName(context, DevAdminReceiver::class.java)
                dPM = context.getSystemService(DevicePolicyManager::class.java)
            }
        }
    }

    /**
     * `removeDeviceOwner` throws unless this is true.
     */
    var isPrepared: Boolean = false
    /**
     * Resolved lazily from Koin on first access, so the first callback that touches `helper`
     * triggers the lookup.
     */
    private val helper: Helper by inject(Helper::class.java)
    var componentName: ComponentName? = null
    var dPM: DevicePolicyManager? = null

    /**
     * Checks for device owner rights
     * @return bool value, if app is the device owner or not
     */
    fun isOwner(): Boolean {
        // Without a DevicePolicyManager this returns false instead of throwing.
        return if (dPM != null) {
            val packageName = PelmerioApp.applicationContext().packageName
            dPM!!.isDeviceOwnerApp(packageName)
        } else {
            false
        }
    }

    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        LLog.I(
            LLog.GetLogCategory(),
            "[-ADMIN-] User requested to disable device admin!"
        )
        return context.getString(R.string.device_admin_disable_requested_warning)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        // The settings write runs on an IO coroutine and is not awaited, so the callback returns
        // before the write finishes.
        CoroutineScope(Dispatchers.IO).launch {
            AppDatabaseHelper.updateSetupSettings(2, false)
            LLog.I(LLog.GetLogCategory(), "[-ADMIN-] Device admin disabled")
        }

        // This check runs right away, without waiting for the settings coroutine above.
        if (helper.filteringCredentialsRegistered) {
            helper.sendStopReport("devAdminDisabled")
        }
    }

    override fun onEnabled(context: Context, intent: Intent) {
        // Logs the intent's action, data and extras at error level, then records the admin as
        // enabled in setup settings on an IO coroutine.
        LLog.E(LLog.GetLogCategory(), "onReceive")
        intent.action?.let { LLog.E(LLog.GetLogCategory(), it) }
        intent.dataString?.let { LLog.E(LLog.GetLogCategory(), it) }
        intent.extras?.let { LLog.E(LLog.GetLogCategory(), it.toString()) }
        LLog.E(LLog.GetLogCategory(), intent.data.toString())
        LLog.E(LLog.GetLogCategory(), intent.data.toString())
        CoroutineScope(Dispatchers.IO).launch {
            AppDatabaseHelper.updateSetupSettings(2, true)
            LLog.I(LLog.GetLogCategory(), "[-ADMIN-] Device admin enabled")
        }
    }

    override fun onTransferOwnershipComplete(context: Context, bundle: PersistableBundle?) {
        super.onTransferOwnershipComplete(context, bundle)
        LLog.I(
            LLog.GetLogCategory(),
            "[-ADMIN-] [-MIG-] Ownership transferred from the old mdm!"
        )
        val app = PelmerioApp.getInstance()
        // Runs in the application scope so the work can continue after this callback returns; the
        // steps are ordered: restart the core, fetch config, then read migration data.
        app.applicationScope.launch {
            helper.restartCore()
            LLog.D(
                LLog.GetLogCategory(),
                "[-MIG-] Fetching application config at onTransferOwnerComplete"
            )
            GetConfig(10).retrieveMDMClientConfiguration("first_install", true)

            // Query migration

            val url = Uri.parse("content://com.pelmerio.mdm.provider")
            // If the cursor is null, every value keeps its default, so `migrationProcess` stays
            // false and no migration starts.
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
            // Empty defaults are kept when a column is missing or holds null.
            var username = ""
            var password = ""
            var server = ""
            var mode = ""
            var oldPackageName = ""
            cursor?.use { cursor ->
                val migrationProcessIndex = cursor.getColumnIndex("migrationProcess")
                val usernameIndex = cursor.getColumnIndex("username")
                val passwordIndex = cursor.getColumnIndex("password")
                val serverIndex = cursor.getColumnIndex("server_host")
                val modeIndex = cursor.getColumnIndex("mode")
                val oldPackageNameIndex = cursor.getColumnIndex("packageName")

                // The migration flag, username and password columns are required, while server,
                // mode and package name are optional; only the first row is read.
                if (migrationProcessIndex == -1 || usernameIndex == -1 || passwordIndex == -1) {
                    null
                } else {
                    if (cursor.moveToFirst()) {
                        // Only the exact string "true" turns migration on; for example "TRUE" or
                        // "1" leaves it false.
                        migrationProcess = cursor.getString(migrationProcessIndex) == "true"
                        username = cursor.getString(usernameIndex) ?: ""
                        password = cursor.getString(passwordIndex) ?: ""
                        server = if (serverIndex == -1) "" else cursor.getString(serverIndex) ?: ""
                        mode = if (modeIndex == -1) "" else cursor.getString(modeIndex) ?: ""
                        oldPackageName = if (oldPackageNameIndex == -1) "" else cursor.getString(oldPackageNameIndex) ?: ""
                    }
                }
            }
            // The password is stored Base64 encoded
            val decodedBytes = Base64.decode(password, Base64.DEFAULT)
            val decodedString = String(decodedBytes, Charsets.UTF_8)
            LLog.I(LLog.GetLogCategory(), "[-MIG-] Migration Process Started: $migrationProcess")
            if (migrationProcess) {
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Username: $username")
                // The password is the only credential masked in the logs.
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Password: <hidden>")
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Server: $server")
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Mode: $mode")
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Old package name: $oldPackageName")
                val supportedModes = listOf("OWNER", "KNOX")

                // A blank field, or a mode outside OWNER and KNOX, sends the flow to the fallback;
                // for example, mode "owner" in lowercase fails the membership check.
                if(username.isBlank() || decodedString.isBlank() || server.isBlank() || mode.isBlank() || mode !in supportedModes){
                    // The fallback runs on Main and the full migration on IO; each is a new job in
                    // the application scope and is not awaited here.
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



    @Throws(Exception::class)
    fun removeDeviceOwner() {
        // Fails before touching the DevicePolicyManager unless the receiver is marked prepared.
        if (!isPrepared) {
            throw Exception("[-ADMIN-] Not prepared!")
        }
        try {
            // After clearing, ownership is checked again through the companion instance and the
            // result is logged; any exception raised in this block is logged, not rethrown.
            dPM?.clearDeviceOwnerApp(PelmerioApp.applicationContext().packageName)
            if (instance!!.isOwner()) {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-ADMIN-] Owner permission is still active!"
                )
            } else {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-ADMIN-] Owner permission removed!"
                )
            }
        } catch (e: Exception) {
            LLog.D(
                LLog.GetLogCategory(),
                "[-ADMIN-] Could not disable active owner or it was not active: $e"
            )
        }
    }
}
