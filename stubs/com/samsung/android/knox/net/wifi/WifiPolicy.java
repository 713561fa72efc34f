// Stand-in for Samsung Knox SDK's WifiPolicy (vendor SDK, no registry serves it).
package com.samsung.android.knox.net.wifi;

public class WifiPolicy {
    private boolean stateChangeAllowed = true;

    public boolean setWifiStateChangeAllowed(boolean allow) { stateChangeAllowed = allow; return true; }
    public boolean isWifiStateChangeAllowed() { return stateChangeAllowed; }
}
