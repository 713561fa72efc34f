/*
 * Applies a ManagedApp's packageState to the device as an uninstall block, and acts only when
 * manager.dPC is non-null. A value of true lifts the block, and anything else, including null,
 * sets it; each branch logs its choice first. Any exception is passed, with a built message, its
 * cause and itself, to handleExceptions rather than propagating.
 */
package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.entities.ManagedApp

class SetPackageInstallStateLambda(
    private val manager: GManager,
    private val app: ManagedApp
) : () -> Unit {
    override fun invoke() {
        try {
            val dpc = manager.dPC
            if (dpc != null) {
                if (app.packageState == true) {
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[-APPCONTROL-] Package Trigger (mStatus) : ${app.packageName} will be permitted to be uninstalled"
                    )
                    // If dPM is null, the safe call skips the change silently, even though the log
                    // line has already been written.
                    manager.dPM?.setUninstallBlocked(dpc, app.packageName, false)
                } else {
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[-APPCONTROL-] Package Trigger : ${app.packageName} will be blocked to be uninstalled"
                    )
                    manager.dPM?.setUninstallBlocked(dpc, app.packageName, true)
                }
            }
        } catch (e: Exception) {
            handleExceptions(
                LLog.GetLogCategory(),
                StringBuilder().apply {
                    append("[-APPCONTROL-] Error while changing app uninstall status for ${app.packageName} to ${app.packageState}!\n").append(
                        e
                    )
                    append("\n")
                    append(e.message).append("\n")
                }, e.cause, e
            )
        }
    }
}
