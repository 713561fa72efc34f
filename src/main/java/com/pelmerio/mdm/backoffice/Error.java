package com.pelmerio.mdm.backoffice;

import android.net.Uri;

public enum Error {
    Network(Uri.parse("mdm://init/network")),
    NotSupported(Uri.parse("mdm://init/nosupport"));

    public final Uri value;

    Error(Uri value) {
        this.value = value;
    }
}
