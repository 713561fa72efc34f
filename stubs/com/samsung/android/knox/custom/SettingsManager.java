// Stand-in for Samsung Knox custom SDK's SettingsManager (vendor SDK, no registry serves it).
package com.samsung.android.knox.custom;

public class SettingsManager {
    private boolean mobileData = true;

    public int setMobileDataState(boolean enable) { mobileData = enable; return 0; }
    public boolean getMobileDataState() { return mobileData; }
}
