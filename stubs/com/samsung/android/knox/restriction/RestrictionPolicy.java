// Stand-in for Samsung Knox SDK's RestrictionPolicy (vendor SDK, no registry serves it): each setter stores its value, the getters read it back.
package com.samsung.android.knox.restriction;

public class RestrictionPolicy {
    private boolean camera = true, usbMediaPlayer = true, nonMarketApps = true, factoryReset = true, safeMode = true,
            usbDebugging = true, tethering = true, otaUpgrade = true, sdCard = true;

    public boolean setCameraState(boolean enable) { camera = enable; return true; }
    /**
     * showMsg is ignored in this stub, as it is in isUsbMediaPlayerAvailable; in the Knox SDK,
     * passing true makes the device show a message to the user when the feature is disabled.
     */
    public boolean isCameraEnabled(boolean showMsg) { return camera; }
    public boolean setUsbMediaPlayerAvailability(boolean enable) { usbMediaPlayer = enable; return true; }
    public boolean isUsbMediaPlayerAvailable(boolean showMsg) { return usbMediaPlayer; }
    public boolean setAllowNonMarketApps(boolean allow) { nonMarketApps = allow; return true; }
    public boolean isNonMarketAppAllowed() { return nonMarketApps; }
    public boolean allowFactoryReset(boolean allow) { factoryReset = allow; return true; }
    public boolean isFactoryResetAllowed() { return factoryReset; }
    public boolean allowSafeMode(boolean allow) { safeMode = allow; return true; }
    public boolean isSafeModeAllowed() { return safeMode; }
    public boolean setUsbDebuggingEnabled(boolean enable) { usbDebugging = enable; return true; }
    public boolean isUsbDebuggingEnabled() { return usbDebugging; }
    public boolean setTethering(boolean enable) { tethering = enable; return true; }
    public boolean isTetheringEnabled() { return tethering; }
    public boolean allowOTAUpgrade(boolean allow) { otaUpgrade = allow; return true; }
    public boolean isOTAUpgradeAllowed() { return otaUpgrade; }
    public boolean setSdCardState(boolean enable) { sdCard = enable; return true; }
    public boolean isSdCardEnabled() { return sdCard; }
}
