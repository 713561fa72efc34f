// Stand-in for Samsung Knox SDK's ApnSettingsPolicy (vendor SDK, no registry serves it): holds the preferred APN; an update replaces it.
package com.samsung.android.knox.net.apn;

public class ApnSettingsPolicy {
    private ApnSettings preferred = new ApnSettings();

    public ApnSettings getPreferredApnSettings() { return new ApnSettings(preferred); }

    public boolean updateApnSettings(ApnSettings apn) {
        if (apn == null || apn.getId() != preferred.getId()) return false;
        preferred = new ApnSettings(apn);
        return true;
    }
}
