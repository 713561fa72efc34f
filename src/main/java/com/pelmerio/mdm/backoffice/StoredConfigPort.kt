/*
 * Reads the stored main config port as an Int, returning null when it is missing or any exception
 * occurs.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

suspend fun storedConfigPort(): Int? {
    return try {
        AppDatabase.appConfigRepository.getAppConfig().first().main_cfg_port?.toInt()
    } catch (e: Exception) {
        null
    }
}
