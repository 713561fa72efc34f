// Stand-in for Samsung Knox SDK's device security policy (vendor SDK, no registry serves it): the wipe goes to Android's DevicePolicyManager.
package com.samsung.android.knox.devicesecurity;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

public class DeviceSecurityPolicy {
    private final Context context;

    public DeviceSecurityPolicy(Context context) { this.context = context; }

    /** Throws SecurityException when the app is not an active device admin, as Knox does. */
    public void wipeDevice(int flags) { context.getSystemService(DevicePolicyManager.class).wipeData(0); }
}
