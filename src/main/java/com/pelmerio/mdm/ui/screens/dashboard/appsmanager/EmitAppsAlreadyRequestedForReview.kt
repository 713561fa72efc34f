/*
 * Reads the package names stored for the review payload from the review repository and emits them
 * once.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import com.pelmerio.mdm.db.AppDatabase

import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<List<String>>.emitAppsAlreadyRequestedForReview() {
    val packageNames =
        AppDatabase.reviewReqAppsRepository.getAllAppsForReviewForPayload()
    emit(packageNames)
}
