package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.ManagedApp
import kotlinx.coroutines.flow.firstOrNull

/**
 * Reads only the first emission of the installed-apps flow. Returns null if the flow emits nothing
 * or no app has this package name.
 */
suspend fun queryDbAppState(appPackageName: String): ManagedApp? =
    AppDatabase.managedAppsRepository.getInstalledApps().firstOrNull()?.firstOrNull {
        it.packageName == appPackageName
    }
