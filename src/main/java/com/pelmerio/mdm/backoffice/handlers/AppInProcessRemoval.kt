/*
 * Deletes the in-process database entry keyed by the managed app's package name when invoked.
 */
package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.ManagedApp

class AppInProcessRemoval(private val app: ManagedApp) {
    suspend operator fun invoke()
    {
        AppDatabase.appInProcessRepository.removeAppInProcessEntryByPackageName(app.packageName)
    }

}
