/*
 * Hides or shows a managed app's package through the device policy manager according to its
 * packageState, and steps the progress bar only when showing it. Nothing happens if dPC is null.
 * Any exception removes the app's in-process database entry on the IO dispatcher and then goes to
 * handleExceptions.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.widget.ProgressBar
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.entities.ManagedApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PackageStateChange(private val manager: GManager, private val app: ManagedApp, private val pb: ProgressBar?) {

    suspend operator fun invoke()
    {
        try{
            val dpc = manager.dPC ?: return

            // Both false and null count as hidden; only true shows the package.
            if(app.packageState != true)
            {
                LLog.D(LLog.GetLogCategory(),"[-APPCONTROL-] Package Trigger : ${app.packageName} will be hidden")
                manager.dPM?.setApplicationHidden(dpc, app.packageName,true)
            }
            else {
                LLog.D(LLog.GetLogCategory(),"[-APPCONTROL-] Package Trigger (mStatus) : ${app.packageName} will be shown")
                manager.dPM?.setApplicationHidden(dpc,app.packageName,false)

                // ProgressBar is a view, so its update runs on the main dispatcher.
                withContext(Dispatchers.Main) {
                    ProgressIncrement(pb).invoke()
                }
            }
        }catch (e:Exception){
            withContext(Dispatchers.IO) {
                AppInProcessRemoval(app).invoke()
            }
            handleExceptions(LLog.GetLogCategory(), StringBuilder("[-APPCONTROL-] Error while changing app status for ${app.packageName} to ${app.packageState}!\n${e}\n${e.message}\n"), e.cause, e)
        }
    }

}
