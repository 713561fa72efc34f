package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

/**
 * Reads the proxy host configured in the remote app configuration.
 */
suspend fun proxyServer(): String {
    // Throws if the flow emits nothing or the host is null.
    return AppDatabase.appConfigRepository.getAppConfig().first().main_host!!.trim()
}
