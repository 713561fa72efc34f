/*
 * Maps the update-check action to its dashboard Uri, parsed once when the enum loads.
 */
package com.pelmerio.mdm.backoffice;

import android.net.Uri;

public enum Update {
    Check(Uri.parse("mdm://dashboard/updateCheck"));

    public final Uri value;

    Update(Uri value) {
        this.value = value;
    }
}
