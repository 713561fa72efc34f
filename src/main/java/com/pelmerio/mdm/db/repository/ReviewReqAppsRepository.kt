/*
 * Stores package names requested for review and queries them, running each call except
 * deleteByPackageName on Dispatchers.IO. Reads take only the first emission of the DAO's Flow, so
 * callers get one value rather than a stream.
 */
package com.pelmerio.mdm.db.repository

import com.pelmerio.mdm.db.daos.ReviewReqAppsDao
import com.pelmerio.mdm.db.entities.ReviewReqApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext

class ReviewReqAppsRepository(private val reviewReqAppsDao: ReviewReqAppsDao) {

    /**
     * Each package is inserted separately, stamped with the time at its own insert, so timestamps
     * in one batch can differ.
     */
    suspend fun addMultipleApps(packageNames: List<String>) {
        withContext(Dispatchers.IO) {
            if (packageNames.isEmpty())
                return@withContext
            // Convert package names to ReviewReqApp entities and insert them into the database
            packageNames.forEach { packageName ->
                reviewReqAppsDao.insert(ReviewReqApp(packageName, System.currentTimeMillis()))
            }
        }
    }

    /**
     * A null package name is passed to the DAO; a Flow that ends without emitting gives false.
     */
    suspend fun checkAppIsRequestedForReview(packageName: String?) : Boolean {
        return withContext(Dispatchers.IO) {
            reviewReqAppsDao.checkAppIsRequestedForReview(packageName).firstOrNull() ?: false
        }
    }

    suspend fun getAllAppsForReviewForPayload() : List<String> {
        // Fetch all apps requested for review, newest first
        return withContext(Dispatchers.IO) {
            reviewReqAppsDao.getAllAppsForReviewForPayload().firstOrNull() ?: emptyList()
        }
    }

    /**
     * Runs on the caller's dispatcher, unlike the other methods here.
     */
    suspend fun deleteByPackageName(packageName: String) = reviewReqAppsDao.deleteByPackageName(packageName)

}
