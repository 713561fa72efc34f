/*
 * Sets the Crashlytics user ID from the first filtering user's username, or from the app's
 * instanceID if that username is null. When no ID is found, wasAllOk is cleared before
 * ApplyPolicyException is thrown.
 */
package com.pelmerio.mdm.backoffice

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.pelmerio.mdm.backoffice.enums.ApplyPolicyException
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

suspend fun updateCrashlyticsUser(wasAllOk: Ref.BooleanRef) {

    val usersRepository = AppDatabase.usersRepository

    val usersRepoFirst: UserDetailsEntity? = usersRepository.getFilteringUser().firstOrNull()
    var user: String? = usersRepoFirst?.username

    // With no user row at all, instanceID is never consulted, so the function throws.
    if ( (user == null) && (usersRepoFirst != null) )
        user = AppDatabase.appDetailsRepository.getAppDetails().first().instanceID

    if (user == null) {
        wasAllOk.element = false
        throw ApplyPolicyException()
    }

    FirebaseCrashlytics.getInstance().setUserId(user)

}
