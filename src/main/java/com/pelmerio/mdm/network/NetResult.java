package com.pelmerio.mdm.network;

/**
 * Ordinals follow declaration order, so reordering changes any stored or compared ordinal.
 */
public enum NetResult {
    AuthSucces,AuthFailure,Success, Failure, Unauthorized, NetworkError, UnknownError, EmptyOrParseResponseError,
    // the uninstall check (SendLogs.retrieve): PENDING approved, FAILURE refused, ERROR no answer
    FAILURE, PENDING, ERROR
}
