// Stand-in for LG's MDM SDK logger (com.lge.mdm.util.MDMLog), which no registry serves: writes to Android's log.
package com.lge.mdm.util;

import android.util.Log;

public final class MDMLog {
    private MDMLog() {}

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
