// Stand-in for Samsung Knox SDK's ProxyProperties (vendor SDK, no registry serves it).
package com.samsung.android.knox.net;

import java.util.ArrayList;
import java.util.List;

public class ProxyProperties {
    private String hostname;
    private int portNumber;
    private List<String> exclusionList = new ArrayList<>();

    public ProxyProperties() {}
    ProxyProperties(ProxyProperties p) { hostname = p.hostname; portNumber = p.portNumber; setExclusionList(p.exclusionList); }

    public String getHostname() { return hostname; }
    public void setHostname(String hostname) { this.hostname = hostname; }
    public int getPortNumber() { return portNumber; }
    public void setPortNumber(int portNumber) { this.portNumber = portNumber; }
    public List<String> getExclusionList() { return exclusionList; }
    public void setExclusionList(List<String> list) { exclusionList = list == null ? new ArrayList<>() : new ArrayList<>(list); }
    @Override public String toString() { return hostname + ":" + portNumber + " exclusions " + exclusionList; }
}
