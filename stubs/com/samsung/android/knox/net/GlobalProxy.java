// Stand-in for Samsung Knox SDK's GlobalProxy (vendor SDK, no registry serves it): keeps a copy of the proxy set and hands out copies, as the real service does.
package com.samsung.android.knox.net;

public class GlobalProxy {
    private ProxyProperties proxy;

    /** null clears the proxy. Returns 0 (success). */
    public int setGlobalProxy(ProxyProperties properties) {
        proxy = properties == null ? null : new ProxyProperties(properties);
        return 0;
    }

    public ProxyProperties getGlobalProxy() { return proxy == null ? null : new ProxyProperties(proxy); }
}
