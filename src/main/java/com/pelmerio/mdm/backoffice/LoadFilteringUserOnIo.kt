/*
 * Returns the first filtering user emitted by the repository flow, read on the IO dispatcher, or
 * null if the flow emits nothing.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.UserDetailsEntity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

suspend fun loadFilteringUserOnIo(): UserDetailsEntity? {
    return withContext(Dispatchers.IO) { AppDatabase.usersRepository.getFilteringUser().firstOrNull() }
}
