/*
 * Declares a suspend GET of android-alive.html that puts the given value in the
 * Proxy-Authorization header and returns the body as a String.
 */
package com.pelmerio.mdm.network.interfaces;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface ServiceCredentials {

    @GET("android-alive.html")
    Object filteringLogin(@Header("Proxy-Authorization") String password, Continuation<? super Response<String>> continuation);
}
