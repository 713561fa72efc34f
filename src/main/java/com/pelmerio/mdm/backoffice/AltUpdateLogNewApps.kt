package com.pelmerio.mdm.backoffice

/**
 * Registra cuántas apps nuevas solicitadas se encontraron en meta_apps.
 */
internal suspend fun altUpdateLogNewApps(myRequestedValidatedApps: Set<String>) {
    // Only the count is logged; the set is not changed.
    LLog.D(
        LLog.GetLogCategory(),
        "[UP] Found " + myRequestedValidatedApps.size + " new apps in meta_apps that were requested -> purging and updating API"
    )
}
