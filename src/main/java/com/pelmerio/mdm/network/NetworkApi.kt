package com.pelmerio.mdm.network

import com.google.gson.Gson
import retrofit2.BuiltInConverters
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NetworkApi(
    val baseURL: String,
    val proxyActive: Boolean
) {

    fun getInstance() = Retrofit.Builder().apply {
        baseUrl(baseURL)
        callFactory(buildDefaultOkHttpClient(proxyActive))

        addConverterFactory(BuiltInConverters())
        addConverterFactory(GsonConverterFactory(Gson()))
    }

}
