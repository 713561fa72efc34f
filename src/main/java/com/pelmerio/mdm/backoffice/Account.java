/*
 * Account screens paired with deep links; Manage's value is null.
 */
package com.pelmerio.mdm.backoffice;

import android.net.Uri;

public enum Account {
    Login(Uri.parse("mdm://dashboard/login")),
    Manage(null);

    public final Uri value;

    Account(Uri value) {
        this.value = value;
    }
}
