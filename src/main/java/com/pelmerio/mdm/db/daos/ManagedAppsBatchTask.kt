/*
 * Runs a Room write over a list of apps as a Callable, choosing the statement adapter from
 * variant. Both paths open a transaction on the database held in dao.serviceMethodCache, reuse one
 * prepared statement for every row, and release that statement before the transaction ends.
 */
package com.pelmerio.mdm.db.daos

import androidx.room.RoomDatabase
import androidx.work.impl.model.`WorkSpecDao_Impl$2`

import com.pelmerio.mdm.db.AppDatabase_Impl

import java.util.concurrent.Callable

import retrofit2.Retrofit

// Variant 0 inserts the given apps, any other variant updates them, each in one transaction.
public class ManagedAppsBatchTask(
    public val dao: Retrofit,
    public val apps: List<*>,
    public val variant: Int,
) : Callable<Any> {

    override fun call(): Any {
        when (variant) {
            0 -> {
                val database: RoomDatabase = dao.serviceMethodCache as AppDatabase_Impl
                database.beginTransaction()
                try {
                    // The insert adapter comes from dao.callFactory, while the update path below
                    // reads its adapter from dao.baseUrl.
                    val insertAdapter = dao.callFactory as `AppsDao_Impl$1`
                    val statement = insertAdapter.acquire()
                    try {
                        for (app in apps) {
                            // Binding each app overwrites the previous row's values on the same
                            // statement before it runs.
                            insertAdapter.bind(statement, app)
                            statement.executeInsert()
                        }
                    } finally {
                        insertAdapter.release(statement)
                    }
                    // Reached only if every row ran without throwing; an exception skips this, so
                    // ending the transaction rolls back all rows written so far.
                    database.setTransactionSuccessful()
                } finally {
                    database.internalEndTransaction()
                }
                // An empty list still opens and commits a transaction that writes nothing, and
                // both branches return Unit.
                return Unit
            }
            else -> {
                val database: RoomDatabase = dao.serviceMethodCache as AppDatabase_Impl
                database.beginTransaction()
                try {
                    val updateAdapter = dao.baseUrl as `WorkSpecDao_Impl$2`
                    val statement = updateAdapter.acquire()
                    try {
                        for (app in apps) {
                            updateAdapter.bind(statement, app)
                            // An update that matches no row affects zero rows rather than
                            // throwing, so the loop goes on.
                            statement.executeUpdateDelete()
                        }
                    } finally {
                        updateAdapter.release(statement)
                    }
                    database.setTransactionSuccessful()
                } finally {
                    database.internalEndTransaction()
                }
                return Unit
            }
        }
    }
}
