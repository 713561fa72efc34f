/*
 * Replaces the shared RemoteConfigManager instance with a new one, setting needsRefresh around the
 * swap, then builds rules on it.
 */
package com.pelmerio.mdm.backoffice

/**
 * Recrea el RemoteConfigManager y regenera sus reglas.
 */
internal suspend fun altUpdateRefreshRules() {
    RemoteConfigManager.needsRefresh = true
    val newInstance = RemoteConfigManager()
    RemoteConfigManager.instance = newInstance
    RemoteConfigManager.needsRefresh = false

    newInstance.createRules()
    RemoteConfigManager.instance?.createRules() ?: RemoteConfigManager().createRules()
}
