package com.pelmerio.mdm.network.tasks

import com.pelmerio.mdm.backoffice.Helper
import org.koin.java.KoinJavaComponent.inject

/** The app-config fetch its callers run (R8 names at the call sites: retrofit2.`OkHttpCall$1`, RetrofitProvider). */
class GetConfig(val variant: Any? = null) {
    val helper: Helper by inject(Helper::class.java)

    suspend fun retrieveMDMClientConfiguration(reason: String, initialRequest: Boolean) =
        RetrieveMdmClientConfiguration(this, reason, initialRequest).retrieve()
}
