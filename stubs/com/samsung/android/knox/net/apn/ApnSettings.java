// Stand-in for Samsung Knox SDK's ApnSettings (vendor SDK, no registry serves it).
package com.samsung.android.knox.net.apn;

public class ApnSettings {
    private long id;
    private String name, apn, mcc, mnc, user, server, proxy, mmsProxy, mmsc, type;
    private String protocol = "IP", roamingProtocol = "IP";
    private int port = -1, authType = -1;

    public ApnSettings() {}
    ApnSettings(ApnSettings a) {
        id = a.id; name = a.name; apn = a.apn; mcc = a.mcc; mnc = a.mnc; user = a.user; server = a.server; proxy = a.proxy;
        mmsProxy = a.mmsProxy; mmsc = a.mmsc; type = a.type; protocol = a.protocol; roamingProtocol = a.roamingProtocol;
        port = a.port; authType = a.authType;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public String getApn() { return apn; }
    public String getMcc() { return mcc; }
    public String getMnc() { return mnc; }
    public String getUser() { return user; }
    public String getServer() { return server; }
    public String getProxy() { return proxy; }
    public int getPort() { return port; }
    public String getMmsProxy() { return mmsProxy; }
    public String getMmsc() { return mmsc; }
    public String getType() { return type; }
    public int getAuthType() { return authType; }
    public String getProtocol() { return protocol; }
    public void setProtocol(String protocol) { this.protocol = protocol; }
    public String getRoamingProtocol() { return roamingProtocol; }
    public void setRoamingProtocol(String roamingProtocol) { this.roamingProtocol = roamingProtocol; }
}
