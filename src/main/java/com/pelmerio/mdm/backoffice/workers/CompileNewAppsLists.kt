/*
 * Does the same work as compileAppsLists: it filters the stored managed apps into
 * currentManagedApps, then sets installedApps.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.ManagedApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn

suspend fun AppsManager.compileNewAppsLists() {

    val managedAppsList = AppDatabase.managedAppsRepository.getListOfManagedApps().firstOrNull()
    val managedAppsUnwrapped: List<ManagedApp> = (managedAppsList ?: listOf())
    val filteredManagedAppsList =
        managedAppsUnwrapped.filter { app -> app.packageName !in genericExcludedFromManagementApps }
    currentManagedApps = filteredManagedAppsList

    // flowOn runs the getInstalledApps body, including helper.getApps, on the Default dispatcher,
    // and no emission leaves an empty map.
    installedApps = getInstalledApps().flowOn(Dispatchers.Default).firstOrNull() ?: mapOf()
}
