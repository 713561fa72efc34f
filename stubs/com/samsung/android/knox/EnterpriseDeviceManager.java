// Stand-in for Samsung Knox SDK's EnterpriseDeviceManager (vendor SDK, no registry serves it): one instance holding the policy objects and their state.
package com.samsung.android.knox;

import android.content.Context;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.multiuser.MultiUserManager;
import com.samsung.android.knox.net.GlobalProxy;
import com.samsung.android.knox.net.apn.ApnSettingsPolicy;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
    /** Knox API level this stand-in reports: the highest the app's detection accepts (17..37). */
    public static final int API_LEVEL = 37;
    private static EnterpriseDeviceManager instance;
    private final ApplicationPolicy applicationPolicy;
    private final DeviceSecurityPolicy deviceSecurityPolicy;
    private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
    private final Firewall firewall = new Firewall();
    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final CertificateProvisioning certificateProvisioning = new CertificateProvisioning();
    private final KioskMode kioskMode = new KioskMode();
    private final MultiUserManager multiUserManager = new MultiUserManager();
    private final GlobalProxy globalProxy = new GlobalProxy();
    private final WifiPolicy wifiPolicy = new WifiPolicy();
    private boolean adminRemovable = true;

    private final Context context;

    private EnterpriseDeviceManager(Context context) {
        this.context = context;
        applicationPolicy = new ApplicationPolicy(context);
        deviceSecurityPolicy = new DeviceSecurityPolicy(context);
    }

    public static synchronized EnterpriseDeviceManager getInstance(Context context) {
        // one manager per application (a test's new Application gets a new one)
        if (instance == null || instance.context != context.getApplicationContext()) instance = new EnterpriseDeviceManager(context.getApplicationContext());
        return instance;
    }

    /**
     * Always 37 in this stub, whatever the device, whereas Knox reports the API level of the Knox
     * version installed on the device.
     */
    public static int getAPILevel() { return API_LEVEL; }
    public ApplicationPolicy getApplicationPolicy() { return applicationPolicy; }
    public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
    public Firewall getFirewall() { return firewall; }
    public ApnSettingsPolicy getApnSettingsPolicy() { return apnSettingsPolicy; }
    public CertificateProvisioning getCertificateProvisioning() { return certificateProvisioning; }
    public KioskMode getKioskMode() { return kioskMode; }
    public MultiUserManager getMultiUserManager() { return multiUserManager; }
    public GlobalProxy getGlobalProxy() { return globalProxy; }
    public WifiPolicy getWifiPolicy() { return wifiPolicy; }
    public DeviceSecurityPolicy getDeviceSecurityPolicy() { return deviceSecurityPolicy; }
    /**
     * Always succeeds here with no permission or licence check, whereas Knox throws
     * SecurityException when the caller lacks the required permission.
     */
    public boolean setAdminRemovable(boolean removable) { adminRemovable = removable; return true; }
    public boolean getAdminRemovable() { return adminRemovable; }
}
