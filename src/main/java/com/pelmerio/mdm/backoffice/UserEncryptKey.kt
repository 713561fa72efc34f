package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

/**
 * Returns the configured encryption key, or an empty string if it can't be read.
 */
suspend fun userEncryptKey(): String {
    return try {
        // A null key or read failure yields an empty string.
        AppDatabase.appConfigRepository.getAppConfig().first().s_key!!.trim()
    } catch (e: Exception) {
        ""
    }
}
