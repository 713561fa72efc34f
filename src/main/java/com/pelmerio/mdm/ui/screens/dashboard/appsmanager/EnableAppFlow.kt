/*
 * Drives one request to enable an app and reports each step to the collector as a
 * GenericDataState. A missing or blank package gives Idle, and no connection gives an error.
 * Otherwise Loading is emitted, then an INSTALL app-action request is sent for the package and its
 * type. A 404 maps to a localized message and other failures to a plain error. A success with rule
 * 1 means the app will be enabled; otherwise the policy config decides between sending a review
 * request and leaving the app disabled.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.PackageAction
import com.pelmerio.mdm.backoffice.enums.PackageType
import com.pelmerio.mdm.backoffice.objects.AppActionResponse
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.ReqReviewAppsNM
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.firstOrNull
import java.net.HttpURLConnection

internal suspend fun AppsManagerViewModel.enableAppFlow(
    collector: FlowCollector<GenericDataState>,
    pair: Pair<String?, PackageType>?
) {
    // Blank names count as missing, so both "" and "  " end in Idle below.
    val packageName = pair?.first?.takeIf { it.isNotBlank() }
    if (pair == null || packageName == null) {
        collector.emit(GenericDataState.Idle)
        return
    }
    // This check comes before Loading, so an offline attempt emits only the error state.
    if(!NetworkManager.isDeviceConnected()){
        LLog.E(LLog.GetLogCategory(),"No internet connection. Unable to perform action for $packageName.")
        collector.emit(GenericDataState.GotError(null, Throwable("No internet connection. Unable to perform action for $packageName.")))
        return
    }
    collector.emit(GenericDataState.Loading)
    val resp = appActionRequestCaller.retrieveAppAction(packageName, PackageAction.INSTALL, pair.second)
    // Whichever branch is taken, exactly one result state follows Loading.
    collector.emit(when (resp) {
        is AppActionResponse.Failure -> {
            // Only the 404 case carries a user-facing string; the throwable keeps the code and
            // message for logging.
            if (resp.errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
                LLog.E(LLog.GetLogCategory(),"App-Action call not available for $packageName: ${resp.errorCode} - ${resp.errorMessage}")
                GenericDataState.GotError(
                    PelmerioApp.instance.resources.getString(R.string.app_enable_404_error_message),
                    Throwable("App-Action call not available for $packageName: ${resp.errorCode} - ${resp.errorMessage}")
                )
            } else {
                LLog.E(LLog.GetLogCategory(),"Failed to retrieve app action for $packageName with error code: ${resp.errorCode} - ${resp.errorMessage}")
                GenericDataState.GotError(
                    null, Throwable("Failed to retrieve app action for $packageName with error code: ${resp.errorCode} - ${resp.errorMessage}")
                )
            }
        }
        is AppActionResponse.SuccessWithData -> {
            // Rule 1 counts as allowed. Any other value falls through to the review policy.
            if (resp.appManagement.rule == 1) {
                GenericDataState.HaveData(packageName to AppEnableResultState.WILL_BE_ENABLED)
            } else {
                // Only the first policy config emitted is read. A missing config, or a null flag,
                // counts as reviews not allowed.
                if(AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._allow_app_review_request == true) {
                    val respReview = ReqReviewAppsNM.sendAppsForReview(listOf(packageName))
                    if (respReview.isSuccessful) {
                        GenericDataState.HaveData(packageName to AppEnableResultState.REQUESTED_FOR_REVIEW)
                    } else {
                        // The error body can only be read once
                        val errorBody = respReview.errorBody()?.string()
                        LLog.E(LLog.GetLogCategory(),"Failed to request app review for $packageName with error code: ${respReview.raw().code} - $errorBody")
                        GenericDataState.GotError(
                            null, Throwable("Failed to retrieve app action for $packageName with error code: ${respReview.raw().code} - $errorBody")
                        )
                    }
                } else {
                    GenericDataState.HaveData(packageName to AppEnableResultState.REMAINS_DISABLED)
                }
            }
        }
        else -> {
            // Any other response kind ends in NoDataAvailable rather than an error.
            LLog.E(LLog.GetLogCategory(),"Received unexpected result type, no action taken.")
            GenericDataState.NoDataAvailable
        }
    })
}
