/*
 * Declares a suspend GET whose fixed query limits the response to status, message, continent,
 * country and city fields, parsed into a LocationResponse.
 */
package com.pelmerio.mdm.network.interfaces;

import com.pelmerio.mdm.network.entities.LocationResponse;

import kotlin.coroutines.Continuation;

import retrofit2.Response;
import retrofit2.http.GET;

public interface ServiceLocation {

    @GET("/json?fields=status,message,continent,continentCode,country,countryCode,city")
    Object getCurrentLocationInfo(Continuation<? super Response<LocationResponse>> continuation);

}
