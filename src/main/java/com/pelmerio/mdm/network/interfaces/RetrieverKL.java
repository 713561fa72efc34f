/*
 * Declares one suspend form POST that sends email, password and name, and returns a ResultToken.
 */
package com.pelmerio.mdm.network.interfaces;

import com.pelmerio.mdm.network.entities.ResultToken;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrieverKL {
    /**
     * The leading slash resolves the path against the host root and drops any path the base URL
     * has.
     */
    @FormUrlEncoded
    @POST("/api/user_api.php")
    Object getKey(
        @Field("email")
        String email,
        @Field("password")
        String password,
        @Field("name")
        String name,
        Continuation<? super Response<ResultToken>> continuation
    );
}
