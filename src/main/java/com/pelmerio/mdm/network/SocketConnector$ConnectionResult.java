package com.pelmerio.mdm.network;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Pairs a connected socket with the address it was reached on.
 */
public final class SocketConnector$ConnectionResult {
    public final Socket socket;
    public final InetAddress address;

    public SocketConnector$ConnectionResult(Socket socket, InetAddress address) {
        this.socket = socket;
        this.address = address;
    }

    public final Socket getSocket() {
        return this.socket;
    }
}
