/*
 * Writes a list of managed apps to the managed apps repository in one call.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.ManagedApp

private suspend fun insertManagedApps(it: List<ManagedApp>) {
    AppDatabase.managedAppsRepository.insertMultipleManagedApps(it)
}
