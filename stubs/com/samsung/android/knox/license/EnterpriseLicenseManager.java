// Stand-in for Samsung Knox SDK's (legacy) EnterpriseLicenseManager (vendor SDK, no registry serves it): activation ALWAYS fails; the failure arrives as the SDK's status broadcast.
package com.samsung.android.knox.license;

import android.content.Context;

public class EnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE";
    private final Context context;

    private EnterpriseLicenseManager(Context context) { this.context = context; }

    public static EnterpriseLicenseManager getInstance(Context context) { return new EnterpriseLicenseManager(context.getApplicationContext()); }

    public void activateLicense(String licenseKey) { activateLicense(licenseKey, context.getPackageName()); }

    /** No key is accepted: the stand-in cannot reach Samsung's licence server. */
    public void activateLicense(String licenseKey, String packageName) {
        KnoxEnterpriseLicenseManager.refuse(context, packageName, ACTION_LICENSE_STATUS, EXTRA_LICENSE_STATUS, EXTRA_LICENSE_ERROR_CODE, EXTRA_LICENSE_RESULT_TYPE);
    }
}
