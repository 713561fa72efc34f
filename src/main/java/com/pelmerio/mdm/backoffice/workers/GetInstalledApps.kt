/*
 * Emits one map of package name to packageState for the apps helper.getApps(0) returns, leaving
 * out this app's own package.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.PelmerioApp
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun AppsManager.getInstalledApps(): Flow<Map<String, Boolean>> = flow {
    val appsList =
        helper.getApps(0).filterNot { it.packageName == PelmerioApp.getInstance().packageName }
    val appsMap: Map<String, Boolean> =
        appsList.associate { it.packageName to (it.packageState ?: false) }
    emit(appsMap)
}
