/*
 * Stores the repository's first filtering user into Helper's filteringUserData on the IO
 * dispatcher; an empty flow stores null.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

internal suspend fun Helper.refreshFilteringUserData() =
    withContext(Dispatchers.IO) {
        filteringUserData = AppDatabase.usersRepository.getFilteringUser().firstOrNull()
    }
