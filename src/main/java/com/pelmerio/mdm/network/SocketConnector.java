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

/** Connects to the first reachable address of a host; its parts are the SocketConnector$*.java classes. */
public final class SocketConnector {

    /** Never returns null; the socket is null when no address answered. */
    public static SocketConnector$ConnectionResult connectToFirstReachableAddress(String host, int port, ExecutorService ex,
            List<IpTimestampPair> preferredOrder, Boolean isProxy) {
        InetAddress[] addresses;
        try {
            addresses = order(InetAddress.getAllByName(host), preferredOrder);
        } catch (Exception e) {
            LLog.W(LLog.GetLogCategory(), "Cannot resolve " + host + ": " + e);
            return new SocketConnector$ConnectionResult(null, null);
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
    static SocketConnector$ConnectionResult connect(String host, InetAddress[] addresses, int port, ExecutorService ex, int limit, int parallel) {
        int count = limit < 1 ? addresses.length : Math.min(limit, addresses.length);
        int step = Math.max(1, parallel);
        CompletableFuture<Object> first = new CompletableFuture<>();
        for (int base = 0; base < count; base += step) {
            List<CompletableFuture<?>> batch = new ArrayList<>();
            for (int i = 0; i < step && base + i < count; i++) {
                batch.add(CompletableFuture.supplyAsync(new SocketConnector$TryConnectSupplier(host, addresses, base, i, port, host + ":" + port), ex)
                    .thenAccept(new SocketConnector$CompleteConsumer(first, addresses, base, i)));
            }
            CompletableFuture.anyOf(first, CompletableFuture.allOf(batch.toArray(new CompletableFuture[0]))).join();
            if (first.isDone()) return (SocketConnector$ConnectionResult) first.join();
        }
        return new SocketConnector$ConnectionResult(null, null);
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
}
