/*
 * Returns the stored main config path trimmed, throwing if the config or the path is missing.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

suspend fun storedConfigServer(): String {
    return AppDatabase.appConfigRepository.getAppConfig().first().main_cfg_path!!.trim()
}
