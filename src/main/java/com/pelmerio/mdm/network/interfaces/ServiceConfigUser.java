/*
 * Declares two suspend calls about a device's configuration. A GET sends device and state details
 * as query values and returns a PolicyConfig, and a POST sends an AppActionRequest body and
 * returns the raw response body.
 */
package com.pelmerio.mdm.network.interfaces;

import com.pelmerio.mdm.backoffice.objects.AppActionRequest;
import com.pelmerio.mdm.db.entities.PolicyConfig;

import kotlin.coroutines.Continuation;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ServiceConfigUser {

    /**
     * Every argument except the Authorization header becomes a query parameter on the URL.
     */
    @GET("/pelmerio/api/android/get-configuration")
    Object getPolicyConfig(
        @Header("Authorization") String username,
        @Query("imei") String deviceIMEI,
        @Query("versionCode") String versionCode,
        @Query("proxy") String wifiProxy,
        @Query("config") String currentConfig,
        @Query("group") String currentGroup,
        @Query("reason") String requestReason,
        @Query("appsManagementEnabled") String appsManagementEnabled,
        Continuation<? super Response<PolicyConfig>> continuation
    );

    /**
     * Retrofit's converter serializes the request body, and the ResponseBody comes back unparsed
     * for the caller to read.
     */
    @POST("/pelmerio/api/android/app-action")
    Object getAppAction(
        @Header("Authorization") String token,
        @Body AppActionRequest appActionRequest,
        Continuation<? super Response<ResponseBody>> continuation
    );

}
