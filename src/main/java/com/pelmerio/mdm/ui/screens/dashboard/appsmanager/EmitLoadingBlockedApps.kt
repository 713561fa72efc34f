/*
 * Emits GenericDataState.Loading once to whichever flow collector calls it.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<GenericDataState>.emitLoadingBlockedApps() {
    emit(GenericDataState.Loading)
}
