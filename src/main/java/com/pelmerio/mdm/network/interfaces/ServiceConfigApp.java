/*
 * Declares one suspend form POST that sends login, password and group name, and returns an
 * AppConfig.
 */
package com.pelmerio.mdm.network.interfaces;

import com.pelmerio.mdm.db.entities.AppConfig;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ServiceConfigApp {

    /**
     * An absolute URL in the annotation replaces the configured base URL for this call only.
     */
    @FormUrlEncoded
    @POST("https://config.example/api/group_api.php")
    Object getAppConfig(
        @Field("email") String login,
        @Field("password") String password,
        @Field("group_name") String groupName,
        Continuation<? super Response<AppConfig>> continuation
    );

}
