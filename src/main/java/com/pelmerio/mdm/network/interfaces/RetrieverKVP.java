/*
 * Declares one suspend form POST that sends email, password, group name and key name, and returns
 * a ResultKey.
 */
package com.pelmerio.mdm.network.interfaces;

import com.pelmerio.mdm.network.entities.ResultKey;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RetrieverKVP {
    /**
     * The fields go into a form-encoded body, and the leading slash makes the path start at the
     * host root.
     */
    @FormUrlEncoded
    @POST("/api/test_api.php")
    Object getKey(
        @Field("email")
        String email,
        @Field("password")
        String password,
        @Field("group_name")
        String groupName,
        @Field("key_name")
        String keyName,
        Continuation<? super Response<ResultKey>> continuation
    );
}
