// Stand-in for Samsung Knox SDK's FirewallResponse (vendor SDK, no registry serves it).
package com.samsung.android.knox.net.firewall;

public class FirewallResponse {
    public enum Result { SUCCESS, FAILED }
    public enum ErrorCode { NO_ERROR, INVALID_PARAMETER_ERROR }

    private final Result result;
    private final ErrorCode errorCode;
    private final String message;

    public FirewallResponse(Result result, ErrorCode errorCode, String message) { this.result = result; this.errorCode = errorCode; this.message = message; }
    static FirewallResponse success(String message) { return new FirewallResponse(Result.SUCCESS, ErrorCode.NO_ERROR, message); }
    static FirewallResponse failed(String message) { return new FirewallResponse(Result.FAILED, ErrorCode.INVALID_PARAMETER_ERROR, message); }

    public Result getResult() { return result; }
    public ErrorCode getErrorCode() { return errorCode; }
    public String getMessage() { return message; }
}
