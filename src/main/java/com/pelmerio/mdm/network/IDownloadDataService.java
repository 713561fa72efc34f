/*
 * Declares two Retrofit streamed GET calls that each fetch a response body from a caller-given
 * URL, sending two caller-supplied header values.
 */
package com.pelmerio.mdm.network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface IDownloadDataService {

    @GET
    @Streaming
    Call<ResponseBody> downloadApk(
            @Url String apkName,
            @Header("WWW-Authenticate")     String authenticationToken,
            @Header("Authorization")     String authorizationToken
    );

    @GET
    @Streaming
    Call<ResponseBody> downloadCertificate(
            @Url String certificateName,
            @Header("WWW-Authenticate")     String authenticationToken,
            @Header("Authorization")     String authorizationToken
    );
}
