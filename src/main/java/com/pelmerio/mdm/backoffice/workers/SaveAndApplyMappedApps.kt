package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.ManagedApp

internal suspend fun AppsManager.saveAndApplyMappedApps(mapps: List<ManagedApp>) {
    // packageState false is inserted; true or null is refreshed. Empty groups make no call.
    mapps.partition { it.packageState == false }.let { (inactiveApps, isSystemApps) ->
        inactiveApps.ifEmpty { null }?.run {
            AppDatabase.managedAppsRepository.insertMultipleManagedApps(this)
        }
        isSystemApps.ifEmpty { null }?.run {
            AppDatabase.managedAppsRepository.refreshManagedApps(this)
        }
    }
}
