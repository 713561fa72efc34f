/*
 * Sends app identifiers to the backoffice review endpoint and returns the raw Retrofit response.
 * The server and port come from the injected Helper, and the instance ID comes from the first
 * app-details record. Logging switches to the main dispatcher, while the payload is built and the
 * request is sent on IO. Without a stored instance ID, no request is made and a synthetic 500
 * response is returned.
 */
package com.pelmerio.mdm.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.network.interfaces.ServiceApps
import kotlin.Lazy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody.Companion.toResponseBody
import org.koin.java.KoinJavaComponent.inject
import retrofit2.Response

object ReqReviewAppsNM {
    /**
     * Resolved through Koin on the first access to value, not when the object is initialised.
     */
    private val helper: Lazy<Helper> = inject<Helper>(Helper::class.java)

    /**
     * Sends the given apps to the backoffice for review
     */
    suspend fun sendAppsForReview(apps: List<String?>): Response<*> {
        val configServer = helper.value.configServer
        val configPort = helper.value.configPort
        // port 5001 is served over plain http
        val urlProtocol = if (configPort == 5001) "http" else "https"
        val url = "$urlProtocol://$configServer:$configPort"
        withContext(Dispatchers.Main) {
            LLog.D(
                LLog.GetLogCategory(),
                "[-RRA-] calling: $url/pelmerio/api/android/requested-review-apps"
            )
        }

        val requestApps: ServiceApps = NetworkApi(url)
            .getInstance().build().create(ServiceApps::class.java)


        return withContext(Dispatchers.IO) {
            val payload = JsonObject()
            val appsArray = JsonArray()
            // Null entries are added as JSON nulls, so the values array keeps the list's length
            // and order.
            apps.forEach { str -> appsArray.add(str) }
            payload.add("values", appsArray)

            withContext(Dispatchers.Main) {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-RRA-] Payload: $payload"
                )
            }

            var response: Response<*>? = null

            // Only the first emission of the flow is read; a null record or an empty flow leaves
            // the ID null and skips the request.
            val appDetails = AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()
            val instanceId = appDetails?.instanceID

            if (instanceId != null) {
                val connAuth = helper.value.getConnAuth()

                response = requestApps.requestAppsForReview(
                    connAuth,
                    instanceId,
                    instanceId,
                    payload.toString()
                )
            }

            return@withContext response ?: Response.error<String>(
                500,
                "Internal error".toResponseBody()
            )
        }

    }
}
