/*
 * Onboarding setup steps in declaration order; only Privacy carries a deep link, so value is null
 * for every other step and callers must check it before use.
 */
package com.pelmerio.mdm.backoffice;

import android.net.Uri;

public enum Onboarding {
    Privacy(Uri.parse("mdm://setup/privacy")),
    DevAdmin(null),
    FunctionMode(null),
    SDKLg(null),
    SDKGoog(null),
    SDKSam(null),
    LocationKnox(null),
    AllFilesAccessKnox(null),
    LocationGoogle(null),
    AllFilesAccessGoogle(null),
    LocationLG(null),
    AllFilesAccessLG(null),
    LocationRules(null),
    PermissionMigration(null),
    PermissionRules(null),
    AllFilesAccessLocation(null);

    public final Uri value;

    Onboarding(Uri value) {
        this.value = value;
    }
}
