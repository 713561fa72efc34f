// Stand-in for LG's MDM SDK manager com.lge.mdm.LGMDMManager (vendor SDK, no registry serves it): keeps each policy it is given.
package com.lge.mdm;

import android.content.ComponentName;
import java.util.HashMap;
import java.util.Map;

public class LGMDMManager {
    private static final LGMDMManager INSTANCE = new LGMDMManager();
    private final Map<String, Boolean> allowed = new HashMap<>();
    private boolean wipeRequested;

    public static LGMDMManager getInstance() { return INSTANCE; }

    private void set(String policy, boolean allow) { allowed.put(policy, allow); }
    public void setAllowHotspot(ComponentName admin, boolean allow) { set("hotspot", allow); }
    public void setAllowUSBDebugging(ComponentName admin, boolean allow) { set("usbDebugging", allow); }
    public void setAllowOSUpdate(ComponentName admin, boolean allow) { set("osUpdate", allow); }
    public void setAllowWipeData(ComponentName admin, boolean allow) { set("wipeData", allow); }
    public void setAllowHardwareFactoryreset(ComponentName admin, boolean allow) { set("hardwareFactoryReset", allow); }
    public void setAllowMultiUser(ComponentName admin, boolean allow) { set("multiUser", allow); }
    public void setAllowSafeMode(ComponentName admin, boolean allow) { set("safeMode", allow); }
    public void setAllowUnknownSourceInstallation(ComponentName admin, boolean allow) { set("unknownSource", allow); }
    public void setAllowUnsignedApplication(ComponentName admin, boolean allow) { set("unsignedApplication", allow); }
    public void setAllowWifi(ComponentName admin, boolean allow) { set("wifi", allow); }
    public void setAllowRemoveDeviceAdmin(ComponentName admin, boolean allow, String packageName) { set("removeDeviceAdmin:" + packageName, allow); }
    public void wipeData() { wipeRequested = true; }
}
