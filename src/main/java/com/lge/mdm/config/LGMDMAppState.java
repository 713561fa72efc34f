package com.lge.mdm.config;

/**
 * Shared per-package fields; each subclass writes and reads them in its own parcel order.
 */
public abstract class LGMDMAppState {
    public int describeContents() {
        return 0;
    }

    public String mPackageName;

    public int mAllowInstallation;
    public int mAllowUninstallation;
    public int mEnable;



}
