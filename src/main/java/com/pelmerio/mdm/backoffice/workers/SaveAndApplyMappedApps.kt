/*
 * Splits managed apps by packageState. Apps whose state is false are inserted, and apps with any
 * other state are refreshed.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.ManagedApp

internal suspend fun AppsManager.saveAndApplyMappedApps(apps: List<ManagedApp>) {
    apps.partition { it.packageState == false }.let { (inactiveApps, activeApps) ->
        inactiveApps.ifEmpty { null }?.run {
            AppDatabase.managedAppsRepository.insertMultipleManagedApps(this)
        }
        activeApps.ifEmpty { null }?.run {
            AppDatabase.managedAppsRepository.refreshManagedApps(this)
        }
    }
}
