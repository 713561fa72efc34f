package com.pelmerio.mdm.network;

import com.pelmerio.mdm.backoffice.RemoteConfigManager;
import com.pelmerio.mdm.backoffice.LLog;
import com.pelmerio.mdm.backoffice.LLog.Level;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Connects to the first reachable address of a host; its parts are the classes nested in it. */
public final class SocketConnector {

    /** Never returns null; the socket is null when no address answered. */
    public static ConnectionResult connectToFirstReachableAddress(String host, int port, ExecutorService ex,
            List<IpTimestampPair> preferredOrder, Boolean isProxy) {
        InetAddress[] addresses;
        try {
            addresses = order(InetAddress.getAllByName(host), preferredOrder);
        } catch (Exception e) {
            LLog.W(LLog.GetLogCategory(), "Cannot resolve " + host + ": " + e);
            return new ConnectionResult(null, null);
        }
        boolean proxy = Boolean.TRUE.equals(isProxy);
        return connect(host, addresses, port, ex, proxy ? RemoteConfigManager.instance.getNetLimitIpAttempts() : addresses.length,
                proxy ? RemoteConfigManager.instance.getNetParallelIps() : 1);
    }

    /** Sorts addresses by their place in preferredOrder; addresses it lacks are appended to it first. */
    static InetAddress[] order(InetAddress[] addresses, List<IpTimestampPair> preferredOrder) {
        if (preferredOrder == null) return addresses;
        List<InetAddress> known = new ArrayList<>();
        synchronized (preferredOrder) {
            for (IpTimestampPair pair : preferredOrder) known.add(pair.inetAddress);
            for (InetAddress address : addresses) {
                if (!known.contains(address)) {
                    IpTimestampPair pair = new IpTimestampPair();
                    pair.inetAddress = address;
                    preferredOrder.add(pair);
                    known.add(address);
                }
            }
        }
        InetAddress[] sorted = addresses.clone();
        Arrays.sort(sorted, Comparator.comparingInt(known::indexOf));
        return sorted;
    }

    @SuppressWarnings("unchecked")
    static ConnectionResult connect(String host, InetAddress[] addresses, int port, ExecutorService ex, int limit, int parallel) {
        int count = limit < 1 ? addresses.length : Math.min(limit, addresses.length);
        int step = Math.max(1, parallel);
        CompletableFuture<Object> first = new CompletableFuture<>();
        for (int base = 0; base < count; base += step) {
            List<CompletableFuture<?>> batch = new ArrayList<>();
            for (int i = 0; i < step && base + i < count; i++) {
                batch.add(CompletableFuture.supplyAsync(new TryConnectSupplier(host, addresses, base, i, port, host + ":" + port), ex)
                    .thenAccept(new CompleteConsumer(first, addresses, base, i)));
            }
            CompletableFuture.anyOf(first, CompletableFuture.allOf(batch.toArray(new CompletableFuture[0]))).join();
            if (first.isDone()) return (ConnectionResult) first.join();
        }
        return new ConnectionResult(null, null);
    }

    /** The connected socket, or null when ip does not answer within 10 s. */
    public static Socket tryConnect(String host, InetAddress ip, int port, String tag) {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, port), 10000);
            return socket;
        } catch (Exception e) {
            try { socket.close(); } catch (Exception ignored) { }
            if (LLog.ShouldLog(Level.Debug)) LLog.D(LLog.GetLogCategory(), tag + " not reachable on " + ip + ": " + e);
            return null;
        }
    }

    /**
     * Pairs a connected socket with the address it was reached on.
     */
    public static final class ConnectionResult {
        public final Socket socket;
        public final InetAddress address;

        public ConnectionResult(Socket socket, InetAddress address) {
            this.socket = socket;
            this.address = address;
        }

        public final Socket getSocket() {
            return this.socket;
        }
    }

    /**
     * Completes the shared future with the first non-null socket. CompletableFuture.complete succeeds
     * only once, so later successes do not replace it.
     */
    public static final class CompleteConsumer implements Consumer {
        public final CompletableFuture future;
        public final InetAddress[] addresses;
        public final int baseIndex;
        public final int offset;

        public CompleteConsumer(CompletableFuture future, InetAddress[] addresses, int baseIndex, int offset) {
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
                target.complete(new ConnectionResult(conn, address));
            }

        }
    }

    /**
     * One connection attempt as a Supplier, suitable for CompletableFuture.supplyAsync. It targets
     * addresses[baseIndex + offset].
     */
    public static final class TryConnectSupplier implements Supplier {
        public final String hostName;
        public final InetAddress[] addresses;
        public final int baseIndex;
        public final int offset;
        public final int port;
        public final String tag;

        public TryConnectSupplier(String hostName, InetAddress[] addresses, int baseIndex, int offset, int port, String tag) {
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

    /**
     * Checked exception that adds no fields or message of its own.
     */
    public static class ConnectionFailedException extends Exception {
    }
}
