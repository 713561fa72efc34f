/*
 * Fetches the remote app configuration for the package-name group that the injected Helper
 * reports. The no-argument constructor passes a Koin lazy injection, and retrieve unwraps it with
 * a Lazy cast, so helper must be a Lazy holding a Helper. retrieve builds the service on every
 * call and returns the response's data payload, or null after logging.
 */
package com.pelmerio.mdm.network.tasks

import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.handlers.IRestrictions
import com.pelmerio.mdm.db.entities.AppConfigFromRemote
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.interfaces.ServiceConfigApp

class GetConfigApplication(private var helper: Any?) {

    /**
     * Koin's inject returns a Lazy rather than a Helper, which is why the primary constructor
     * takes Any?; the Helper is resolved only when retrieve reads its value.
     */
    constructor() : this(org.koin.java.KoinJavaComponent.inject<Helper>(Helper::class.java))

    fun getIRestrictions(): IRestrictions {
        return helper as IRestrictions
    }

    /**
     * Returns null on a non-success status and on any thrown Exception alike; a successful
     * response with no body or no data also yields null.
     */
    suspend fun retrieve(): AppConfigFromRemote? {
        val service = NetworkApi("https://api.example").getInstance().build()
            .create(ServiceConfigApp::class.java)
        try {
            // helper holds a lazily resolved Helper
            val group = ((helper as Lazy<*>).value as Helper).getPackageNameGroup()
            val username = "user@mail.example"
            val password = "PASSWORD_PLACEHOLDER"
            val response = service.getAppConfig(username, password, group)
            val code = response.code()
            if (response.isSuccessful) {
                val dataResponse = response.body()?.data

                LLog.D(LLog.GetLogCategory(), "[-APPCONFIG-] Success: $code")
                LLog.D(LLog.GetLogCategory(), "[-APPCONFIG-] Success: $dataResponse")

                return dataResponse

            } else {
                LLog.E(LLog.GetLogCategory(), "[-APPCONFIG-] Error: $code")
            }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[-APPCONFIG-] Exception: ${e.message} - ${e.cause}")
        }
        return null
    }

}
