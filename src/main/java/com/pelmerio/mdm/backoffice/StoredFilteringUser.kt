/*
 * Returns the first emitted filtering user, throwing if the flow completes empty.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

suspend fun storedFilteringUser() = AppDatabase.usersRepository.getFilteringUser().first()
