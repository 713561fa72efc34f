/*
 * Declares two suspend form POSTs that report app lists for a device. Both take an Authorization
 * token and two IMEI query values, and both read no response body because they return Void.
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

public interface ServiceApps {

    /**
     * Connection: close asks that the connection not be reused after this response; the three app
     * lists go in the form body, while the IMEIs and the management flag go in the query string.
     */
    @FormUrlEncoded
    @Headers("Connection: close")
    @POST("/pelmerio/api/android/apps")
    Object sendApplicationList(
        @Header("Authorization") String token,
        @Query("imei") String deviceIMEI,
        @Query("current_imei") String simCardIMEI,
        @Query("appsManagementEnabled") String appsManagementEnabled,
        @Field("apps") String apps,
        @Field("system_apps") String systemApps,
        @Field("blocked_apps") String blockedApps,
        Continuation<? super Response<Void>> continuation
    );

    /**
     * Sends only the apps field, without the system apps, blocked apps or management flag.
     */
    @FormUrlEncoded
    @Headers("Connection: close")
    @POST("/pelmerio/api/android/requested-review-apps")
    Object requestAppsForReview(
        @Header("Authorization") String token,
        @Query("imei") String deviceIMEI,
        @Query("current_imei") String simCardIMEI,
        @Field("apps") String apps,
        Continuation<? super Response<Void>> continuation
    );

}
