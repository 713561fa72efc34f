/*
 * Lists the certificate files available in a remote directory for this app's package, through one
 * shared instance. The file-access service is built lazily on first use and reused afterwards.
 * Building it also starts a background collection of the filtering user's stored username and
 * password. getAvailableCerts runs the request on the IO dispatcher and maps the HTTP outcome to a
 * NetResponse: Success with the file list, or Failure with a NetResult chosen by status code.
 */
package com.pelmerio.mdm.network.tasks

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.network.Failure
import com.pelmerio.mdm.network.NetResponse
import com.pelmerio.mdm.network.NetResult
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.Success
import com.pelmerio.mdm.network.entities.RemoteLocationRequestData
import com.pelmerio.mdm.network.interfaces.ServiceFileAccess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class GetSSLCertData {

    companion object {
        /**
         * Kotlin's lazy defaults to synchronized mode, so concurrent first callers get the same
         * object.
         */
        val instance by lazy { GetSSLCertData() }
    }

    private val service: ServiceFileAccess by lazy {
        var username: String? = ""
        var password: String? = ""
        // The launched collection runs on its own; the initializer does not wait for it and
        // returns the service immediately.
        GlobalScope.launch(Dispatchers.IO) {
            AppDatabase.usersRepository.getFilteringUser().collect {
                username = it.username
                password = it.password
            }
        }

        NetworkApi("https://api.example").getInstance().build()
            .create(ServiceFileAccess::class.java)
    }

    /**
     * A null directory falls back to "ssl". Exceptions thrown by the request are not caught here
     * and propagate to the caller.
     */
    suspend fun getAvailableCerts(customRemoteDirectory: String?): NetResponse {
        val response = withContext(Dispatchers.IO) {
            service.getRemoteFilesInDirectory(
                RemoteLocationRequestData(
                    PelmerioApp.instance.packageName,
                    customRemoteDirectory ?: "ssl"
                )
            )
        }
        // Branches are checked in order: any successful status first, then 404, then 401; every
        // other status, for example 500, becomes NetworkError.
        return when {
            response.isSuccessful -> {
                val files = response.body()?.files
                // A successful response with a missing body or a null files list becomes
                // EmptyOrParseResponseError, not an empty Success.
                if (files == null) {
                    Failure(NetResult.EmptyOrParseResponseError, null)
                } else {
                    Success(files)
                }
            }

            response.code() == 404 -> {
                LLog.E(LLog.GetLogCategory(), "Unauthorized failure")
                Failure(NetResult.Unauthorized, null)
            }

            response.code() == 401 -> {
                LLog.E(LLog.GetLogCategory(), "Authentication failure")
                Failure(NetResult.AuthFailure, null)
            }

            else -> {
                LLog.E(LLog.GetLogCategory(), "Network error: ${response.code()}")
                Failure(NetResult.NetworkError, null)
            }
        }
    }

}
