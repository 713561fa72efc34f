/*
 * Revives all apps with a null argument, then refreshes the managed apps.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase

internal suspend fun AppsManager.reviveAndRefreshManagedApps() {
    reviveAllApps(null)
    AppDatabase.managedAppsRepository.refreshManagedApps()
}
