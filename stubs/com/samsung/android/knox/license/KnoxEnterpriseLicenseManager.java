// Stand-in for Samsung Knox SDK's KnoxEnterpriseLicenseManager (vendor SDK, no registry serves it): activation ALWAYS fails; the failure arrives as the SDK's status broadcast.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
    public static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    public static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    public static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    public static final int ERROR_INVALID_LICENSE = 201;
    public static final int LICENSE_RESULT_TYPE_ACTIVATION = 800;
    private final Context context;

    private KnoxEnterpriseLicenseManager(Context context) { this.context = context; }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) { return new KnoxEnterpriseLicenseManager(context.getApplicationContext()); }

    public void activateLicense(String licenseKey) { activateLicense(licenseKey, context.getPackageName()); }

    /** No key is accepted: the stand-in cannot reach Samsung's licence server. */
    public void activateLicense(String licenseKey, String packageName) {
        refuse(context, packageName, ACTION_LICENSE_STATUS, EXTRA_LICENSE_STATUS, EXTRA_LICENSE_ERROR_CODE, EXTRA_LICENSE_RESULT_TYPE);
    }

    static void refuse(Context context, String packageName, String action, String statusKey, String errorKey, String resultTypeKey) {
        context.sendBroadcast(new Intent(action).setPackage(packageName).putExtra(statusKey, "fail")
                .putExtra(errorKey, ERROR_INVALID_LICENSE).putExtra(resultTypeKey, LICENSE_RESULT_TYPE_ACTIVATION));
    }
}
