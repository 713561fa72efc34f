/*
 * Declares one suspend form POST that sends a token header, the device IMEI as a query value and
 * an events string as a form field, and reads no response body.
 */
package com.pelmerio.mdm.network.interfaces;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ServiceKeys {

    @FormUrlEncoded
    @Headers("Connection: close")
    @POST("/pelmerio/api/android/report")
    Object sendAppDetails(
        @Header("Authorization") String token,
        @Query("imei") String deviceIMEI,
        @Field("events") String listJson,
        Continuation<? super Response<Void>> continuation
    );
}
