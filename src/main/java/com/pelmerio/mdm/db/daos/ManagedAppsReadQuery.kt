/*
 * Maps the rows of a prepared Room query to a list of ManagedApp objects when invoked as a
 * Callable, then releases the query when the object is finalized. Because the statement is kept
 * until finalize rather than released after call, the same query can be run more than once. The
 * variant value changes nothing in either method, as both branches are identical.
 */
package com.pelmerio.mdm.db.daos

import androidx.room.RoomSQLiteQuery

import com.pelmerio.mdm.db.AppDatabase_Impl
import com.pelmerio.mdm.db.entities.ManagedApp

import java.util.concurrent.Callable

import kotlin.text.CharsKt

import org.koin.core.time.MeasureKt

import retrofit2.Retrofit

// Both variants read packageName/packageState rows into ManagedApp objects.
public class ManagedAppsReadQuery(
    public val dao: Retrofit,
    public val statement: RoomSQLiteQuery,
    public val variant: Int,
) : Callable<Any> {

    override fun call(): Any {
        when (variant) {
            0 -> {
                val cursor = CharsKt.query(dao.serviceMethodCache as AppDatabase_Impl, statement, false)
                try {
                    // Throws if the query does not return a column with this name, so the SELECT
                    // must include both packageName and packageState.
                    val packageNameIndex = MeasureKt.getColumnIndexOrThrow(cursor, "packageName")
                    val packageStateIndex = MeasureKt.getColumnIndexOrThrow(cursor, "packageState")
                    // Sized to the row count so the list does not need to grow while it fills.
                    val list = ArrayList<ManagedApp>(cursor.count)
                    while (cursor.moveToNext()) {
                        val packageName = if (cursor.isNull(packageNameIndex)) null else cursor.getString(packageNameIndex)
                        val stateValue = if (cursor.isNull(packageStateIndex)) null else cursor.getInt(packageStateIndex)
                        // The stored integer becomes a nullable Boolean: 0 gives false, 2 or any
                        // other nonzero value gives true, and NULL stays null.
                        val packageState = if (stateValue != null) stateValue != 0 else null
                        list.add(ManagedApp(packageName, packageState))
                    }
                    return list
                } finally {
                    // The cursor is closed even when a column lookup or a read throws.
                    cursor.close()
                }
            }
            else -> {
                val cursor = CharsKt.query(dao.serviceMethodCache as AppDatabase_Impl, statement, false)
                try {
                    val packageNameIndex = MeasureKt.getColumnIndexOrThrow(cursor, "packageName")
                    val packageStateIndex = MeasureKt.getColumnIndexOrThrow(cursor, "packageState")
                    val list = ArrayList<ManagedApp>(cursor.count)
                    while (cursor.moveToNext()) {
                        val packageName = if (cursor.isNull(packageNameIndex)) null else cursor.getString(packageNameIndex)
                        val stateValue = if (cursor.isNull(packageStateIndex)) null else cursor.getInt(packageStateIndex)
                        val packageState = if (stateValue != null) stateValue != 0 else null
                        list.add(ManagedApp(packageName, packageState))
                    }
                    return list
                } finally {
                    cursor.close()
                }
            }
        }
    }

    fun finalize() {
        when (variant) {
            // Returns the query to Room's shared pool, so it must not be used after this.
            0 -> statement.release()
            else -> statement.release()
        }
    }
}
