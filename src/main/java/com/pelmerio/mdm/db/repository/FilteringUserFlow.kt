/*
 * Emits the first user from each UserDao.getFilteringUsers list, or
 * Preferences.defaultFilteringCredentials when the list is empty, like kind 0 of
 * FilteringUserCollector.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.db.daos.UserDao
import com.pelmerio.mdm.db.entities.UserDetailsEntity

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<UserDetailsEntity>.collectFilteringUser(userDao: UserDao) {
  var flow = userDao.getFilteringUsers()
  flow.collect { emit(it.getOrNull(0) ?: Preferences.defaultFilteringCredentials) }
}
