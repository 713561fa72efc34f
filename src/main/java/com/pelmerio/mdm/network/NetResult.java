/*
 * Eight fixed result constants covering authentication, success, failure and error outcomes.
 */
package com.pelmerio.mdm.network;

public enum NetResult {
    AuthSucces,AuthFailure,Success, Failure, Unauthorized, NetworkError, UnknownError, EmptyOrParseResponseError
}
