package com.pelmerio.mdm.db.repository

import androidx.sqlite.db.SimpleSQLiteQuery
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.daos.ManagedAppsDao
import com.pelmerio.mdm.db.entities.ManagedAppEntity
import kotlinx.coroutines.flow.Flow

class ManagedAppsRepository(private val managedAppsDao: ManagedAppsDao) {

    suspend fun insertMultipleManagedApps(managedAppEntityList : List<ManagedAppEntity>) {
        managedAppsDao.insertMultiple(managedAppEntityList)
    }

    fun getListOfManagedApps(): Flow<List<ManagedAppEntity>> {
        return managedAppsDao.listManagedApps()
    }

    suspend fun deleteMultipleWithPackageNamesInTrans(packages: ArrayList<String>) {
        // An empty IN () list is invalid SQL, so empty input returns before building the query.
        if(packages.isEmpty())
            return // To check if list is empty, Don't process anything
        // One bound "?" per package name
        val placeholders = packages.joinToString(",") { "?" }
        // Names are passed as bound arguments rather than spliced into the SQL text, so quotes
        // inside a name stay literal.
        val query = SimpleSQLiteQuery(
            "DELETE FROM ManagedApps WHERE packageName IN ($placeholders)",
            packages.toTypedArray()
        )
        val rowsAffected = managedAppsDao.deleteWithRawQuery(query)
        LLog.D(LLog.GetLogCategory(), "Result of the transaction: $rowsAffected")
    }
}
