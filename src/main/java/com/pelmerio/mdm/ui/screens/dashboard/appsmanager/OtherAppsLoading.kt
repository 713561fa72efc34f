/*
 * Emits a single Loading state into the given collector and nothing else.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import kotlinx.coroutines.flow.FlowCollector

internal suspend fun AppsManagerViewModel.emitLoading(
    collector: FlowCollector<GenericDataState>,
) {
    collector.emit(GenericDataState.Loading)
}
