/*
 * Installs an APK when asked by broadcast, then reports the result back by broadcast. For the
 * install action it reads the path and package name from the extras. It parses the archive for its
 * package name and version code, asks the restrictions manager's handler to install it, and sends
 * a status broadcast to one named store receiver, guarded by a permission. The work runs on the
 * application scope on IO, so `onReceive` returns before the install finishes; other actions do
 * nothing.
 */
package com.pelmerio.mdm.backoffice.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabaseHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReceiverApksInstaller : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        PelmerioApp.instance.applicationScope.launch(Dispatchers.IO) {
            when (intent?.action) {
                "com.pelmerio.mdm.ACTION_APK_INSTALL" -> {
                    // `intent` is non-null here because its action has just matched.
                    val packageName = intent!!.getStringExtra("com.pelmerio.mdm.EXTRA_APK_PACKAGE_NAME")
                    val fullPath = intent.getStringExtra("com.pelmerio.mdm.EXTRA_APK_FULL_PATH")
                    val uri = intent.data
                    val isUpdateEvent = intent.getBooleanExtra("com.pelmerio.mdm.EXTRA_IS_UPDATE", false)

                    // With no path the coroutine returns early, so no status broadcast is sent for
                    // this request.
                    if (fullPath == null) {
                        LLog.E(LLog.GetLogCategory(), "[!] No files received !")
                        return@launch
                    }
                    LLog.I(LLog.GetLogCategory(), "[*] Received APK to install: ${fullPath} or ${uri}")
                    var installResult = false
                    val apkFile: File = File(fullPath)
                    // If the archive cannot be parsed, the name falls back to "no.package.name".
                    val packageNameOfApk: String =
                        PelmerioApp.instance.applicationContext.packageManager.getPackageArchiveInfo(
                            apkFile.getAbsolutePath(),
                            0
                        )?.packageName ?: "no.package.name"
                    // The archive is parsed a second time; an unparseable file gives version "0".
                    val versionOfApk: String =
                        (PelmerioApp.instance.applicationContext.packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 0)?.versionCode ?: 0).toString()
                    LLog.I(LLog.GetLogCategory(), "[-DWN-] APK Package name = $packageNameOfApk - version: $versionOfApk!")
                    val currentFunctionType = AppDatabaseHelper.getFunctionType()
                    try {
                        if (apkFile.exists()) {
                            LLog.D(LLog.GetLogCategory(), "[*] [-APP-INSTALL-] Attempt to install APK")
                            // `== true` maps a null result (no manager or handler) to false.
                            installResult = PelmerioApp.instance.restrictionsManager?.helper?.installApk(apkFile, packageNameOfApk, versionOfApk) == true
                        } else {
                            LLog.E(LLog.GetLogCategory(), "[!] [-APP-INSTALL-] File doesn't exist or can't be accessed");
                        }
                    } catch (ex: Exception) {
                        LLog.E(LLog.GetLogCategory(), "[!] [-APP-INSTALL-] Error installing APK", ex)
                    }
                    LLog.I(LLog.GetLogCategory(), "[*] Command finished : $installResult")
                    LLog.I(LLog.GetLogCategory(), "[i] Send BR for package : $packageName (state: $installResult)")
                    // The status broadcast is sent only when a context was supplied.
                    context?.let {
                        val broadcastIntent = Intent("com.pelmerio.mdm.ACTION_APK_INSTALL_STATUS").apply {
                            // The explicit component means only this receiver in the store package
                            // gets the status.
                            setClassName("com.pelmerio.mdm.store", "com.pelmerio.mdm.store.utils.APKInstallStatusReceiver")
                            // This reports the package name from the request extras, not the one
                            // read from the archive.
                            putExtra("com.pelmerio.mdm.EXTRA_APK_PACKAGE_NAME", packageName)
                            putExtra("com.pelmerio.mdm.EXTRA_STATUS", installResult)
                            putExtra("com.pelmerio.mdm.EXTRA_APK_FULL_PATH", fullPath)
                        }
                        // Receivers must hold this permission to receive the status.
                        it.sendBroadcast(broadcastIntent, "com.pelmerio.mdm.INSTALL_APK_PERMISSION")
                    }
                }
            }
        }
    }
}
