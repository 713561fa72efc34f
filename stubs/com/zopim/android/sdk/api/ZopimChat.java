// Stand-in for Zendesk Chat (Zopim) SDK v1's ZopimChat (vendor SDK, no registry serves it): keeps the visitor info given.
package com.zopim.android.sdk.api;

import com.zopim.android.sdk.model.VisitorInfo;

public class ZopimChat {
    private static volatile VisitorInfo visitorInfo;

    public static void setVisitorInfo(VisitorInfo info) { visitorInfo = info; }
    public static VisitorInfo getVisitorInfo() { return visitorInfo; }
}
