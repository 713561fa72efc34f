package com.pelmerio.mdm.backoffice.receivers

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.meshimer.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.koin.java.KoinJavaComponent.inject

class DevAdminReceiver : DeviceAdminReceiver() {
    companion object {
        var instance: DevAdminReceiver? = null

        /** The receiver the app reads, with its admin component and the DevicePolicyManager; set at the app's start. */
        fun prepare(context: Context) {
            instance = DevAdminReceiver().apply {
                componentName = ComponentName(context, DevAdminReceiver::class.java)
                dPM = context.getSystemService(DevicePolicyManager::class.java)
            }
        }
    }

    var isPrepared: Boolean = false
    private val helper: Helper by inject(Helper::class.java)
    var componentName: ComponentName? = null
    var dPM: DevicePolicyManager? = null

    /**
     * Checks for device owner rights
     * @return bool value, if app is the device owner or not
     */
    fun isOwner(): Boolean {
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
        // The returned text is shown to the user as the warning when confirming the admin disable.
        return context.getString(R.string.device_admin_disable_requested_warning)
    }

    override fun onDisabled(context: Context, intent: Intent) {
        // The setup flag is written on IO off the receiver thread. The stop report below does not
        // wait for this write.
        CoroutineScope(Dispatchers.IO).launch {
            AppDatabaseHelper.updateSetupSettings(2, false)
            LLog.I(LLog.GetLogCategory(), "[-ADMIN-] Device admin disabled")
        }

        // The stop report (sendDisabledReport) joins here once Helper.sendStopReport builds:
        // DevAdminReceiverTransfer.kt
        sendDisabledReport(helper)
    }

    override fun onEnabled(context: Context, intent: Intent) {
        LLog.E(LLog.GetLogCategory(), "onReceive")
        intent.action?.let { LLog.E(LLog.GetLogCategory(), it) }
        intent.dataString?.let { LLog.E(LLog.GetLogCategory(), it) }
        intent.extras?.let { LLog.E(LLog.GetLogCategory(), it.toString()) }
        LLog.E(LLog.GetLogCategory(), intent.data.toString())
        LLog.E(LLog.GetLogCategory(), intent.data.toString())
        // The setup flag is written on IO, so it may land after onEnabled has returned.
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
        // The migration steps (migrateAfterOwnershipTransfer) join here once MigrationManager,
        // GetConfig and Helper.restartCore build: DevAdminReceiverTransfer.kt
        migrateAfterOwnershipTransfer(helper)
    }



    @Throws(Exception::class)
    fun removeDeviceOwner() {
        // isPrepared must be set before calling. Otherwise this throws without touching ownership.
        if (!isPrepared) {
            throw Exception("[-ADMIN-] Not prepared!")
        }
        // Failures from clearing ownership are only logged. The caller sees an exception only for
        // the not-prepared case.
        try {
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
