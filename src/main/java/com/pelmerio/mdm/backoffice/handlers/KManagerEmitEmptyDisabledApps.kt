/*
 * Emits a single empty app list to the receiving flow collector, whatever throwable is passed.
 */
package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.db.entities.AppState
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<List<AppState>>.emitEmptyDisabledApps(throwable: Throwable) {
    emit(listOf())
}
