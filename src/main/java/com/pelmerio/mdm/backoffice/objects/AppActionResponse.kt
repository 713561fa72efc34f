/*
 * Models the outcome of an app action: a plain success, a success carrying an AppManagement
 * record, or a failure with an error code and message.
 */
package com.pelmerio.mdm.backoffice.objects

import com.pelmerio.mdm.db.entities.AppManagement

sealed class AppActionResponse {
    data object Success: AppActionResponse()
    data class SuccessWithData(val appManagement: AppManagement): AppActionResponse()
    data class Failure(val errorCode: Int, val errorMessage: String): AppActionResponse()
}
