// Stand-in for Samsung Knox SDK's FirewallRule (vendor SDK, no registry serves it).
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

public class FirewallRule {
    public enum RuleType {
        ALLOW(1), DENY(2), REDIRECT(4), REDIRECT_EXCEPTION(8);
        final int mask;
        RuleType(int mask) { this.mask = mask; }
    }
    public enum Status { ENABLED, DISABLED, PENDING }

    private final RuleType ruleType;
    private final Firewall.AddressType addressType;
    private int id;
    private String ipAddress = "*", portNumber = "*", targetIpAddress, targetPortNumber;
    private Firewall.PortLocation portLocation = Firewall.PortLocation.ALL;
    private AppIdentity application = new AppIdentity("*", null);
    private Firewall.NetworkInterface networkInterface = Firewall.NetworkInterface.ALL_NETWORKS;
    private Firewall.Direction direction = Firewall.Direction.ALL;
    private Firewall.Protocol protocol = Firewall.Protocol.ALL;

    public FirewallRule(RuleType ruleType, Firewall.AddressType addressType) { this.ruleType = ruleType; this.addressType = addressType; }

    public int getId() { return id; }
    void setId(int id) { this.id = id; }
    public RuleType getRuleType() { return ruleType; }
    public Firewall.AddressType getAddressType() { return addressType; }
    public String getIpAddress() { return ipAddress; }
    public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }
    public String getPortNumber() { return portNumber; }
    public void setPortNumber(String portNumber) { this.portNumber = portNumber; }
    public Firewall.PortLocation getPortLocation() { return portLocation; }
    public void setPortLocation(Firewall.PortLocation portLocation) { this.portLocation = portLocation; }
    public AppIdentity getApplication() { return application; }
    public void setApplication(AppIdentity application) { this.application = application; }
    public Firewall.NetworkInterface getNetworkInterface() { return networkInterface; }
    public void setNetworkInterface(Firewall.NetworkInterface networkInterface) { this.networkInterface = networkInterface; }
    public Firewall.Direction getDirection() { return direction; }
    public void setDirection(Firewall.Direction direction) { this.direction = direction; }
    public Firewall.Protocol getProtocol() { return protocol; }
    public void setProtocol(Firewall.Protocol protocol) { this.protocol = protocol; }
    public String getTargetIpAddress() { return targetIpAddress; }
    public void setTargetIpAddress(String targetIpAddress) { this.targetIpAddress = targetIpAddress; }
    public String getTargetPortNumber() { return targetPortNumber; }
    public void setTargetPortNumber(String targetPortNumber) { this.targetPortNumber = targetPortNumber; }

    @Override public String toString() {
        return ruleType + " " + addressType + " " + application + " " + ipAddress + ":" + portNumber + " " + portLocation + " "
                + networkInterface + " " + direction + " " + protocol + (targetIpAddress == null ? "" : " -> " + targetIpAddress + ":" + targetPortNumber);
    }
}
