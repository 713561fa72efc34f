// Stand-in for Samsung Knox SDK's AppIdentity (vendor SDK, no registry serves it).
package com.samsung.android.knox;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) { this.packageName = packageName; this.signature = signature; }
    public String getPackageName() { return packageName; }
    public String getSignature() { return signature; }
    @Override public String toString() { return packageName; }
}
