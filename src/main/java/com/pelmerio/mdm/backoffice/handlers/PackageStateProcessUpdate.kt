/*
 * Records a managed app as in process in the database, tagged with the package-added action when
 * its packageState is true.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.content.Intent
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.AppInProcess
import com.pelmerio.mdm.db.entities.ManagedApp

class PackageStateProcessUpdate(private val app: ManagedApp) {
    suspend operator fun invoke()
    {
        // A false or null packageState maps to ACTION_PACKAGE_REMOVED.
        AppDatabase.appInProcessRepository
            .insertAppInProcessEntry(AppInProcess(app.packageName, if(app.packageState == true) Intent.ACTION_PACKAGE_ADDED
            else Intent.ACTION_PACKAGE_REMOVED))
    }
}
