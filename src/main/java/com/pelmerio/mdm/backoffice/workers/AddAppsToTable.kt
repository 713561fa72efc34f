/*
 * Looks up an installed package through PackageManager, builds an App row from its package name,
 * label, version name and type, and inserts it through the apps repository. If the package cannot
 * be found, the error is only logged, and the logging runs on the main dispatcher.
 */
package com.pelmerio.mdm.backoffice.workers

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.App
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppsManager.addAppsToTable(packageName: String) {
    try {
        val context = PelmerioApp.applicationContext()
        val pm = context.packageManager
        val appInfo = pm.getApplicationInfo(packageName, 0)
        // 1 for user-installed apps, 0 for system apps
        val appType = if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0) 0 else 1
        val pkg = appInfo.packageName
        val name = pm.getApplicationLabel(appInfo).toString()
        val version = pm.getPackageInfo(packageName, 0).versionName

        val app = App(pkg, name, version, appType)
        AppDatabase.appsRepository.insert(app)
    }catch(e: PackageManager.NameNotFoundException){
        // Both lookup calls throw NameNotFoundException for an absent package, so in that case
        // nothing is inserted.
        withContext(Dispatchers.Main) {
            LLog.E(
                LLog.GetLogCategory(),
                "Could not find app even if just installed"
            )
        }
    }
}
