package com.pelmerio.mdm.network

import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.workers.NetworkManager

import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

fun buildDefaultOkHttpClient(proxyActive: Boolean): OkHttpClient {
    return OkHttpClient.Builder().apply {
        //custom dns selector
        dns(dns = OkHttpDNSSelector())
        //set default tmeouts
        connectTimeout(timeout = 10, unit = TimeUnit.SECONDS)
        writeTimeout(timeout = 10, unit = TimeUnit.SECONDS)
        readTimeout(timeout = 10, unit = TimeUnit.SECONDS)
        callTimeout(timeout = 10, unit = TimeUnit.SECONDS)
        //Retries only if failure
        retryOnConnectionFailure(retryOnConnectionFailure = true)
        //disable redirects (by default)
        followRedirects(false)
        followSslRedirects(false)
        //-Dpelmerio.backoffice=http://127.0.0.1:PORT sends every request there (runs and tests)
        System.getProperty("pelmerio.backoffice")?.toHttpUrl()?.let { to ->
            addInterceptor { chain ->
                val url = chain.request().url.newBuilder().scheme(to.scheme).host(to.host).port(to.port).build()
                chain.proceed(chain.request().newBuilder().url(url).build())
            }
        }

        if (proxyActive) {
            // Read from the stored config on first use, as HttpProxyThread does (a null host throws)
            if (NetworkManager.proxyServer == null) NetworkManager.initializeProxyData()
            //log
            LLog.D(LLog.GetLogCategory(), "[-OKHTTP-] Attach proxy: ${NetworkManager.proxyServer}:${NetworkManager.proxyPort}")
            //set proxy server
            proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(NetworkManager.proxyServer, NetworkManager.proxyPort)))
        }
    }.build()
}
