/*
 * Suspends while calling inProcessApps on appInProcessRepository; it returns nothing.
 */
package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.db.AppDatabase

class SetPackageStateLambda : suspend () -> Unit {
    override suspend fun invoke() {
        AppDatabase.appInProcessRepository.inProcessApps()
    }
}
