/*
 * Narrows the apps awaiting review to those in the policy's meta apps, logs them, passes them to
 * setAppsForUpdate on the main dispatcher, sets each one's status to 26 and starts
 * ReviewReqAppWorker with them.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.backoffice.workers.ReviewReqAppWorker
import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

suspend fun altUpdateCheckAppsForReview(){

    val allApps = AppDatabase.reviewReqAppsRepository.getAllAppsForReviewForPayload()
    // A missing policy or meta app list gives an empty set, so nothing survives the filter below.
    val metaApps = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._meta_apps?.toSet() ?: setOf()

    if (allApps.isEmpty()) return

    // keep only the apps that are listed in the policy's meta apps
    val newAllApps = allApps.toMutableSet()

    newAllApps.retainAll(metaApps)

    if (newAllApps.isEmpty()) return
    altUpdateLogNewApps(newAllApps)

    withContext(Dispatchers.Main) {
        setAppsForUpdate(newAllApps)
    }

    newAllApps.forEach {
        AppDatabase.reviewReqAppsRepository.setStatusByID(26, it)
    }

    ReviewReqAppWorker.start(newAllApps.toList())
}
