/*
 * CheckCredentials checks a username and password against a fixed remote login endpoint using HTTP
 * Basic authentication, and only when NetworkManager reports a connection. It builds a Retrofit
 * service from NetworkApi, attaching the OkHttp client from buildDefaultOkHttpClient. The result
 * is a Success or a Failure, returned as Any.
 */
package com.pelmerio.mdm.network.tasks

import android.accounts.NetworkErrorException
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.objects.UserCredentials
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.network.Failure
import com.pelmerio.mdm.network.NetResult
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.Success
import com.pelmerio.mdm.network.buildDefaultOkHttpClient
import com.pelmerio.mdm.network.interfaces.ServiceCredentials
import java.util.Locale
import okhttp3.Credentials

class CheckCredentials {

    /**
     * clientFlag only chooses the OkHttp client passed to buildDefaultOkHttpClient. A null params
     * throws at the !! inside the try, is logged, and ends in the network-error Failure below.
     */
    suspend operator fun invoke(clientFlag: Boolean, params: UserCredentials?): Any {

        if (NetworkManager.isDeviceConnected()) {
            val baseUrl = "https://api.service.example/"
            val serviceGenerator = NetworkApi(baseUrl)
            val builder = serviceGenerator.getInstance()
            builder.callFactory(buildDefaultOkHttpClient(clientFlag))
            val service = builder.build().create(ServiceCredentials::class.java)
            try {
                val response = service.filteringLogin(Credentials.basic(params!!.username, params!!.password))
                val body = response.body()
                val responseCode = response.raw().code
                    LLog.D(
                        LLog.GetLogCategory(),
                        "Body: " + body + ", Code: " + responseCode
                    )

                    // Success needs both a 200 code and a body whose text, lowercased and trimmed,
                    // equals "ok". For example, "OK " passes, while a null body becomes "null" and
                    // fails.
                    if (body.toString().lowercase(Locale.getDefault()).trim() == "ok".trim() && responseCode == 200) {
                        return Success("Auth Complete")
                    } else {
                        return Failure(NetResult.AuthFailure, responseCode.toString())
                    }

            } catch (ee: Exception) {
                LLog.E(LLog.GetLogCategory(), ee.toString())
            }
        }
        // Reached both when offline and after any caught exception, so callers cannot tell those
        // two cases apart.
        return Failure(NetworkErrorException(), null)
    }
}
