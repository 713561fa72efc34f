// Stand-in for Samsung Knox SDK's CertificateProvisioning (vendor SDK, no registry serves it): an always-unlocked keystore that keeps what is installed.
package com.samsung.android.knox.keystore;

import java.util.HashMap;
import java.util.Map;

public class CertificateProvisioning {
    public static final int NO_ERROR = 1;
    private final Map<String, byte[]> installed = new HashMap<>();

    public int getCredentialStorageStatus() { return NO_ERROR; }

    public boolean installCertificateToKeystore(String type, byte[] data, String name, String password, int keystore) {
        if (data == null || name == null) return false;
        installed.put(keystore + "/" + type + "/" + name, data.clone());
        return true;
    }

    public byte[] getInstalledCertificate(String type, String name, int keystore) { return installed.get(keystore + "/" + type + "/" + name); }
}
