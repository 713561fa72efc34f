/*
 * Refreshes two AppsManager fields: currentManagedApps from the stored managed apps minus
 * genericExcludedFromManagementApps, then installedApps from the first map that getInstalledApps
 * emits.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.ManagedApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn

suspend fun AppsManager.compileAppsLists() {
    val managedAppsList = AppDatabase.managedAppsRepository.getListOfManagedApps().firstOrNull()
    // A flow that completes without emitting gives null, which becomes an empty list here.
    val managedAppsUnwrapped: List<ManagedApp> = (managedAppsList ?: listOf())
    val filteredManagedAppsList =
        managedAppsUnwrapped.filter { app -> app.packageName !in genericExcludedFromManagementApps }
    currentManagedApps = filteredManagedAppsList

    installedApps = getInstalledApps().flowOn(Dispatchers.Default).firstOrNull() ?: mapOf()
}
