package com.pelmerio.mdm.network;

import java.net.InetAddress;
import java.util.function.Supplier;

/**
 * One connection attempt as a Supplier, suitable for CompletableFuture.supplyAsync. It targets
 * addresses[baseIndex + offset].
 */
public final class SocketConnector$TryConnectSupplier implements Supplier {
    public final String hostName;
    public final InetAddress[] addresses;
    public final int baseIndex;
    public final int offset;
    public final int port;
    public final String tag;

    public SocketConnector$TryConnectSupplier(String hostName, InetAddress[] addresses, int baseIndex, int offset, int port, String tag) {
        this.hostName = hostName;
        this.addresses = addresses;
        this.baseIndex = baseIndex;
        this.offset = offset;
        this.port = port;
        this.tag = tag;
    }

    @Override
    public final Object get() {
        // Calculate the index
        int index = this.baseIndex + this.offset;
        // Get the InetAddress at the calculated index
        InetAddress inetAddress = this.addresses[index];
        // Call tryConnect with the relevant parameters and return the result
        return SocketConnector.tryConnect(this.hostName, inetAddress, this.port, this.tag);
    }
}
