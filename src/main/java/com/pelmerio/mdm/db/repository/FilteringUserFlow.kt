package com.pelmerio.mdm.db.repository

import androidx.room.RoomSQLiteQuery
import androidx.tracing.Trace

import com.pelmerio.mdm.db.AppDatabase_Impl
import com.pelmerio.mdm.db.daos.`UserDetailsDao_Impl$3`
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import com.zendesk.belvedere.`BelvedereDialog$1`

import kotlinx.coroutines.flow.FlowCollector

import okhttp3.FormBody

@Suppress("UNCHECKED_CAST")
suspend fun FlowCollector<UserDetailsEntity>.collectFilteringUser(outer: `BelvedereDialog$1`) {
  var builder = outer.`val$parentFragment` as FormBody.Builder
  // The query takes no bind arguments and returns only rows whose account_type is 2.
  var query = RoomSQLiteQuery.acquire(0, "SELECT * FROM UserDetailsEntity WHERE account_type = 2")
  var tableNames = arrayOf<String>("UserDetailsEntity")
  var callable = `UserDetailsDao_Impl$3`(builder, query, 1)
  var appDB = builder.names as AppDatabase_Impl
  var flow = Trace.createFlow(appDB, tableNames, callable)
  // Mapper 0 emits the first matching row, or the default credentials when no row matches.
  flow.collect(FilteringUserCollector(this as FlowCollector<Any?>, 0))
}
