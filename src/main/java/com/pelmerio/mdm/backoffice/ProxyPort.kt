package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

/**
 * Reads the proxy port configured in the remote app configuration.
 */
suspend fun proxyPort(): Int? {
    // Any exception while reading or converting the port yields null instead.
    try {
        val port = AppDatabase.appConfigRepository.getAppConfig().first().main_port
        return port?.toInt()
    } catch (e: Exception) {
        return null
    }
}
