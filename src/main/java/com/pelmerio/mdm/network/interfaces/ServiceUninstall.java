/*
 * Declares a GET that returns a Retrofit Call, which the caller must execute or enqueue; with
 * Void, only the status and headers are read.
 */
package com.pelmerio.mdm.network.interfaces;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public interface ServiceUninstall {

    @GET("/pelmerio/api/android/check-disableable-imei")
    Call<Void> getPolicyUninstall(
        @Header("Authorization") String password,
        @Query("imei") String deviceIMEI
    );
}
