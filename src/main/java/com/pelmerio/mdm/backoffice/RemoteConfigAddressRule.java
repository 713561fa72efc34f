/*
 * Parses one rule string of the form address[/prefixBits][,startPort[:endPort]] into an IP, an
 * optional port range and, when a prefix is given, a BigInteger netmask plus the masked network
 * value. FromRule fills a new object step by step and returns it even when parsing fails.
 */
package com.pelmerio.mdm.backoffice;

import com.google.common.net.InetAddresses;

import java.math.BigInteger;
import java.net.InetAddress;

public final class RemoteConfigAddressRule {
    public InetAddress ruleIp;
    public String ruleDef;
    public BigInteger ruleBigMask;
    public BigInteger ruleBigSubnetMasked;
    public int ruleBytesSubnetCount;
    public int ruleSubnetMaskBits;
    public int ruleStartPort, ruleEndPort;

    public static RemoteConfigAddressRule FromRule(String rule) {
        String address;
        String portsString;
        int lastColon, last;
        RemoteConfigAddressRule ret = new RemoteConfigAddressRule();

        // -1 means not given, so a rule with no comma keeps both ports -1 and one with no ':'
        // keeps the end port -1.
        ret.ruleSubnetMaskBits = -1;
        ret.ruleBytesSubnetCount = 0;
        ret.ruleDef = rule;
        ret.ruleStartPort = -1;
        ret.ruleEndPort = -1;

        address = rule;

        try {

            last = rule.lastIndexOf(',');
            // The > 0 test treats a separator at index 0 the same as a missing one; the '/' check
            // below does the same.
            if (last > 0) {
                portsString = rule.substring(last + 1);
                address = rule.substring(0, last);

                lastColon = portsString.lastIndexOf(':');
                if (lastColon > 0) {
                    ret.ruleStartPort = Integer.parseInt(portsString.substring(0, lastColon));
                    ret.ruleEndPort = Integer.parseInt(portsString.substring(lastColon + 1));
                }
                else {
                    ret.ruleStartPort = Integer.parseInt(portsString);
                }
            }

            // Guava's InetAddresses.forString accepts only IP literals, so a host name throws and
            // parsing ends in the catch.
            last = address.lastIndexOf('/');
            ret.ruleSubnetMaskBits = -1;
            if (last > 0) {
                ret.ruleIp = InetAddresses.forString(address.substring(0, last));
                ret.ruleSubnetMaskBits = Integer.parseInt(address.substring(last + 1));
            }
            else {
                ret.ruleIp = InetAddresses.forString(address);
            }

            // The mask fields are set only when a prefix was given; otherwise ruleBigMask and
            // ruleBigSubnetMasked stay null.
            if (ret.ruleSubnetMaskBits >= 0) {

                byte[] ipBytes;
                BigInteger networkMask;

                ipBytes = ret.ruleIp.getAddress();
                ret.ruleBytesSubnetCount = ipBytes.length;

                /// Create the subnet mask for the address
                networkMask = BigInteger.valueOf(-1).shiftLeft(8 * ret.ruleBytesSubnetCount).not(); /// all ones over the full address width
                ret.ruleBigMask = BigInteger.valueOf(-1);
                ret.ruleBigMask = ret.ruleBigMask.shiftLeft(8 * ret.ruleBytesSubnetCount - ret.ruleSubnetMaskBits);
                // Cutting the mask to the address width keeps it positive, so AND-ing it with the
                // signed BigInteger of the address bytes gives a non-negative value even when the
                // first byte is 128 or more.
                ret.ruleBigMask = ret.ruleBigMask.and(networkMask);

                ret.ruleBigSubnetMasked = new BigInteger(ipBytes).and(ret.ruleBigMask);
            }
        } catch (Exception e) {
            // The error is only logged; ruleIp stays null if the failure came at or before the
            // address parse.
            LLog.E(LLog.GetLogCategory(), "Checking bypass: Failed to parse the address '" + rule + "'. Error = " + e.getMessage());
        }

        return ret;
    }
}
