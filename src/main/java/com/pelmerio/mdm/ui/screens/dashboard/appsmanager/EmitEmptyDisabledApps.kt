/*
 * Emits a single empty list of app states to the collector.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import com.pelmerio.mdm.db.entities.AppState

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<List<AppState>>.emitEmptyDisabledApps() {
    emit(listOf())
}
