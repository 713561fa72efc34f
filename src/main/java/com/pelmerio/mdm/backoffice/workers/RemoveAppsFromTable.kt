/*
 * Deletes the stored app entry with the given package name.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase

suspend fun AppsManager.removeAppFromTable(packageName: String) {
    AppDatabase.appsRepository.deleteByPackageName(packageName)
}
