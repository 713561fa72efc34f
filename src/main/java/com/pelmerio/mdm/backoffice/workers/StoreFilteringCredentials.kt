/*
 * Stores a user details entity through the users repository's insert call.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.UserDetailsEntity

private suspend fun storeFilteringCredentials(it: UserDetailsEntity) {
    AppDatabase.usersRepository.insert(it)
}
