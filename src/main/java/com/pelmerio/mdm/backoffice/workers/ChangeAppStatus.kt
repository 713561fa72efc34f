package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.db.AppDatabase

/** Sets an app's packageState in the apps table (AppStatus.status). */
suspend fun AppsManager.changeAppStatus(packageName: String, status: Boolean) = AppDatabase.appsRepository.updateStatus(packageName, status)
