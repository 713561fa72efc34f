/*
 * Declares a suspend GET that fetches android-alive.html, relative to the base URL, and returns
 * the body as a String.
 */
package com.pelmerio.mdm.network.captive;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.GET;

public interface RetrieverCaptive {

    @GET("android-alive.html")
    Object isCaptive(Continuation<? super Response<String>> continuation);

}
