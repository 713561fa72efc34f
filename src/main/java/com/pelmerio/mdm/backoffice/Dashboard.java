package com.pelmerio.mdm.backoffice;

import android.net.Uri;

public enum Dashboard {
    Main(Uri.parse("mdm://dashboard/main")),
    Support(Uri.parse("mdm://dashboard/support")),
    Debug(Uri.parse("")),
    Status(Uri.parse("mdm://dashboard/status")),
    Captive(Uri.parse("mdm://dashboard/captive"));

    public final Uri value;

    Dashboard(Uri value) {
        this.value = value;
    }
}
