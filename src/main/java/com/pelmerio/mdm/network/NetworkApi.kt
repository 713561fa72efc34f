/*
 * Holds a base URL and a proxy flag. getInstance() returns an unbuilt Retrofit.Builder that uses
 * the OkHttp client from buildDefaultOkHttpClient.
 */
package com.pelmerio.mdm.network

import com.google.gson.Gson
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class NetworkApi(
    val baseURL: String,
    val proxyActive: Boolean = false
) {

    fun getInstance() = Retrofit.Builder().apply {
        baseUrl(baseURL)
        callFactory(buildDefaultOkHttpClient(proxyActive))

        // The scalars converter is added first, so plain String bodies are handled before Gson is
        // tried.
        addConverterFactory(ScalarsConverterFactory.create())
        addConverterFactory(GsonConverterFactory.create(Gson()))
    }

}
