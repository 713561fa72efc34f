/*
 * Sends a list of package names for app review on the IO dispatcher and reports the outcome
 * through sendState. The result is true for a successful response and false for an IOException or
 * an unsuccessful response. On success, the same names are also saved in the review-request
 * repository.
 */
package com.pelmerio.mdm.ui.screens

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.network.ReqReviewAppsNM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException

class RequestAppReviewViewModel : ViewModel() {
    // State of the first work queued for app review requests
    private val workState: LiveData<WorkInfo.State?> =
        WorkManager.getInstance(PelmerioApp.instance.applicationContext)
            .getWorkInfosByTagLiveData("REQUEST_APP_REVIEW_WORK_TAG")
            .map { workInfoList ->
                workInfoList.firstOrNull()?.state
            }

    /**
     * The value is null until the first send finishes. postValue is used because results are
     * produced on an IO thread.
     */
    private val _sendState = MutableLiveData<Boolean?>(null)
    val sendState: LiveData<Boolean?> = _sendState

    var sendJob: Job? = null

    fun sendAppsToReview(packageNames: ArrayList<String>) {
        sendJob = viewModelScope.launch(Dispatchers.IO) {
            val res = try {
                ReqReviewAppsNM.sendAppsForReview(packageNames)
            } catch (e: IOException) {
                _sendState.postValue(false)
                return@launch
            }
            if (res.isSuccessful) {
                // Success is posted before the database write, so observers can react before the
                // names are stored.
                _sendState.postValue(true)

                AppDatabase.reviewReqAppsRepository.addMultipleApps(packageNames)
            } else {
                // Only the log call runs on the main thread, and the failure state is posted after
                // it returns.
                withContext(Dispatchers.Main) {
                    LLog.E(LLog.GetLogCategory(), "[-RRA-] Failed sending apps ! ${res.code()} ${res.errorBody()}")
                }
                _sendState.postValue(false)
            }
        }
    }
}
