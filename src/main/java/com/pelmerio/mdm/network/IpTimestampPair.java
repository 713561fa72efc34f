/*
 * Holds a single mutable network address in a public field.
 */
package com.pelmerio.mdm.network;

import java.net.InetAddress;

public final class IpTimestampPair {
    public InetAddress inetAddress;
}
