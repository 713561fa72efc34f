package com.pelmerio.mdm.network;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Completes the shared future with the first non-null socket. CompletableFuture.complete succeeds
 * only once, so later successes do not replace it.
 */
public final class SocketConnector$CompleteConsumer implements Consumer {
    public final CompletableFuture future;
    public final InetAddress[] addresses;
    public final int baseIndex;
    public final int offset;

    public SocketConnector$CompleteConsumer(CompletableFuture future, InetAddress[] addresses, int baseIndex, int offset) {
        this.future = future;
        this.addresses = addresses;
        this.baseIndex = baseIndex;
        this.offset = offset;
    }

    @Override
    public final void accept(Object object) {
        CompletableFuture target = this.future;
        Socket conn = (Socket) object;
        // A null result leaves the future untouched, so other attempts can still complete it.
        if (conn != null) {
            InetAddress address = this.addresses[baseIndex + offset];
            target.complete(new SocketConnector$ConnectionResult(conn, address));
        }

    }
}
