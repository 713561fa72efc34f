/*
 * Wraps ManagedAppsDao so that each method forwards to one DAO call. The managed-app table is
 * exposed as Flows for observers, and inserts, updates and deletes are suspend calls.
 * listOfManagedApps is a property form of getListOfManagedApps, given a Java getter name by
 * @JvmName. Each read of that property asks the DAO again.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.daos.ManagedAppsDao
import com.pelmerio.mdm.db.entities.ManagedApp as ManagedAppEntity
import kotlinx.coroutines.flow.Flow

class ManagedAppsRepository(val managedAppsDao: ManagedAppsDao) {

    suspend fun insertMultipleManagedApps(managedAppEntityList : List<ManagedAppEntity>) {
        managedAppsDao.insertMultiple(managedAppEntityList)
    }

    fun getListOfManagedApps(): Flow<List<ManagedAppEntity>> {
        return managedAppsDao.listManagedApps()
    }

    @get:JvmName("listOfManagedAppsFlow") val listOfManagedApps: Flow<List<ManagedAppEntity>> get() = getListOfManagedApps()

    fun getInstalledApps(): Flow<List<ManagedAppEntity>> = managedAppsDao.getInstalledApps()

    suspend fun updateWithPackageNames(apps: List<ManagedAppEntity>) = managedAppsDao.updateMultiple(apps)

    /** Apps no longer blocked leave the table; with no list (all apps revived) the table is emptied. */
    suspend fun refreshManagedApps(apps: List<ManagedAppEntity>) { managedAppsDao.deleteWithPackageNames(apps.map { it.packageName }) }

    suspend fun refreshManagedApps() = managedAppsDao.deleteAll()

    /**
     * Returns at once on an empty list, so neither the DAO delete nor the log line runs.
     */
    suspend fun deleteMultipleWithPackageNamesInTrans(packages: List<String>) {
        if(packages.isEmpty())
            return // To check if list is empty, Don't process anything
        // rowsAffected is whatever the DAO delete returns; it is only logged at debug level.
        val rowsAffected = managedAppsDao.deleteWithPackageNames(packages)
        LLog.D(LLog.GetLogCategory(), "Result of the transaction: $rowsAffected")
    }
}
