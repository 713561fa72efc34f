/*
 * Asks the configured server what should happen to an app package and maps the reply to an
 * AppActionResponse. The address comes from Helper's host and port, and the filtering user comes
 * from the database. The call goes through a ServiceConfigUser service with helper.getConnAuth().
 * A thrown call, an unreadable body or a non-2xx status becomes a Failure. An empty body gives
 * Success, and a JSON body is parsed into AppManagement for SuccessWithData.
 */
package com.pelmerio.mdm.network.tasks

import com.google.gson.Gson
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.enums.PackageAction
import com.pelmerio.mdm.backoffice.enums.PackageType
import com.pelmerio.mdm.backoffice.objects.AppActionRequest
import com.pelmerio.mdm.backoffice.objects.AppActionResponse
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.AppManagement
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.interfaces.ServiceConfigUser
import kotlinx.coroutines.flow.firstOrNull
import okhttp3.ResponseBody
import org.koin.java.KoinJavaComponent.inject
import retrofit2.Response

class AppActions() {
    /**
     * Resolved lazily from Koin on first use, so a Helper binding must be registered before
     * retrieveAppAction runs.
     */
    private val helper: Helper by inject(Helper::class.java)

    suspend fun retrieveAppAction(packageName: String, action: PackageAction, type: PackageType?): AppActionResponse {
        // Build the base URL
        val server = helper.getConfigServer()
        val port = helper.getConfigPort()
        val scheme = if (port == 5001) "http" else "https"
        val address = "$scheme://$server:$port"

        // Get the current filtering user credentials
        val userDetails = AppDatabase.usersRepository.getFilteringUser().firstOrNull()
        // Only the first emission of the flow is taken, and with no user the call returns a 400
        // Failure before any network work.
        if (userDetails == null) {
            return AppActionResponse.Failure(400, "[-AppActions-] No user credentials found on device")
        }

        val username = userDetails.username ?: Preferences.defaultFilteringCredentials.username
        val password = userDetails.password ?: Preferences.defaultFilteringCredentials.password

        // Create the service instance
        val service =
            NetworkApi(address).getInstance().build()
                .create(ServiceConfigUser::class.java)

        // Construct the request
        val request = AppActionRequest(
            apk = packageName,
            action = action.value,
            type = type?.type
        )

        LLog.D(LLog.GetLogCategory(), "[-AppActions-] Request: $request")

        // Perform the network request
        val response: Response<ResponseBody?> = try {
            // Any exception here returns a 500 Failure at once, so the code below only handles
            // completed HTTP calls.
            service.getAppAction(
                helper.getConnAuth(),
                request
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return AppActionResponse.Failure(500, "[-AppActions-] Network request failed: ${e.localizedMessage}")
        }

        // Handle the response
        return if (response.isSuccessful) {
            try {
                // A null or empty body counts as success without data.
                val body = response.body()?.string()
                if (body.isNullOrEmpty()) {
                    // Success with no data
                    AppActionResponse.Success
                } else {
                    // Success with AppManagement data
                    val appManagement = Gson().fromJson(body, AppManagement::class.java)
                    AppActionResponse.SuccessWithData(appManagement)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Gson parse errors also land here and are reported as 500, not with the server's
                // status.
                AppActionResponse.Failure(500, "[-AppActions-] Failed to read response: ${e.localizedMessage}")
            }
        } else {
            // Generic failure response
            val errorCode = response.code()
            val errorMessage = "[-AppActions-] Network request failed with status code: $errorCode"
            // The HTTP status passes through unchanged, so a 404 reply yields Failure(404, ...).
            AppActionResponse.Failure(errorCode, errorMessage)
        }
    }
}
