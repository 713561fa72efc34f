package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

/**
 * Whether encryption is enabled in the app configuration; false if it can't be read.
 */
suspend fun userEncrypted() = try {
    // A null flag or any read failure falls through to false.
    AppDatabase.appConfigRepository.getAppConfig().first().t_encrypt!!
} catch (e: Exception) {
    false
}
