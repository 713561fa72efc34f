// Stand-in for Samsung Knox SDK's DomainFilterRule (vendor SDK, no registry serves it).
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;
import java.util.List;

public class DomainFilterRule {
    private final AppIdentity application;
    private final List<String> denyList, allowList;
    private final String dns1, dns2;

    public DomainFilterRule(AppIdentity application, List<String> denyList, List<String> allowList, String dns1, String dns2) {
        this.application = application; this.denyList = denyList; this.allowList = allowList; this.dns1 = dns1; this.dns2 = dns2;
    }

    public AppIdentity getApplication() { return application; }
    public List<String> getDenyDomains() { return denyList; }
    public List<String> getAllowDomains() { return allowList; }
    public String getDns1() { return dns1; }
    public String getDns2() { return dns2; }
}
