/*
 * Declares one suspend POST that sends a RemoteLocationRequestData body to a host-root path and
 * returns RemoteFilesResponseData.
 */
package com.pelmerio.mdm.network.interfaces;

import com.pelmerio.mdm.network.entities.RemoteFilesResponseData;
import com.pelmerio.mdm.network.entities.RemoteLocationRequestData;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ServiceFileAccess {
    @POST("/dl/mdm/list.php")
    Object getRemoteFilesInDirectory(@Body RemoteLocationRequestData remoteLocationData, Continuation<? super Response<RemoteFilesResponseData>> continuation);
}
