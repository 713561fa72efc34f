package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores the Firebase token in the saved app details.
 */
suspend fun updateFirebaseId(token: String) {
    // Runs the write on the IO dispatcher so a main-thread caller does not block.
    withContext(Dispatchers.IO) {
        AppDatabaseHelper.updateAppDetails(0x02, token)
    }
}
