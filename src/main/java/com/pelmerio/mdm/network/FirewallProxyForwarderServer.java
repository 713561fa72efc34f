/*
 * Runs a blocking TCP accept loop on port 33435. Each accepted connection, together with the
 * destination it was originally addressed to, is handed to a FirewallProxyThread on a cached
 * thread pool. start() blocks its caller until the loop ends. stop() clears isRunning, closes the
 * listening socket and shuts down the pool, which makes the pending accept fail and start()
 * return. NativeBridge looks up the original destination from the accepted socket's file
 * descriptor.
 */
package com.pelmerio.mdm.network;

import com.pelmerio.mdm.PelmerioApp;
import com.pelmerio.mdm.backoffice.LLog;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public final class FirewallProxyForwarderServer {
    public final NativeBridge nativeBridge = new NativeBridge();
    /**
     * Fixed listening port; it is not configurable.
     */
    public final int listenPort = 33435;
    public ServerSocket serverListenSocket = null;
    public ExecutorService executor = null;
    /**
     * volatile so that a stop() call from another thread is seen by the accept loop on its next
     * check.
     */
    public volatile boolean isRunning = false;

    public FirewallProxyForwarderServer() {
        PelmerioApp.instance.getHelper();
    }

    public final void start() {
        // A second start() while already running returns at once, so only one listening socket is
        // opened.
        if (this.isRunning) {
            return;
        }
        try {
            // If binding fails, for example because the port is taken, the outer catch logs the
            // error and start returns with isRunning still false.
            this.serverListenSocket = new ServerSocket(this.listenPort);
            this.executor = Executors.newCachedThreadPool();
            String hostAddress = this.serverListenSocket.getInetAddress().getHostAddress();
            int localPort = this.serverListenSocket.getLocalPort();
            LLog.I(LLog.GetLogCategory("FirewallProxyForwarder"), "Starting firewall proxy on: " + hostAddress + ":" + localPort);
            this.isRunning = true;
            while (this.isRunning) {
                Socket clientSocket = null;
                try {
                    clientSocket = this.serverListenSocket.accept();
                    // The original destination is read from the accepted socket's file descriptor
                    String originalDst = this.nativeBridge.getOriginalDst(NativeBridge.getFileDescriptorInt(((FileInputStream) clientSocket.getInputStream()).getFD()));
                    LLog.D(LLog.GetLogCategory("FirewallProxyForwarder"), "Accepted new firewall connection: " + originalDst);
                    ExecutorService executorService = this.executor;
                    // The same pool is passed into FirewallProxyThread, which later submits its
                    // two stream-copying tasks to it.
                    executorService.submit(new FirewallProxyThread(clientSocket, executorService, originalDst));
                    // The active thread count is logged only when the pool is a
                    // ThreadPoolExecutor.
                    if (this.executor instanceof ThreadPoolExecutor) {
                        LLog.D(LLog.GetLogCategory("FirewallProxyForwarder"), "Number of threads in the thread pool: " + ((ThreadPoolExecutor) this.executor).getActiveCount());
                    }
                } catch (Exception e) {
                    LLog.E(LLog.GetLogCategory("FirewallProxyForwarder"), "Failed to accept http proxy server:" + e.toString());
                    // When the failure came after accept, only that client socket is closed and
                    // the loop goes on serving other connections.
                    if (clientSocket != null) {
                        try {
                            clientSocket.close();
                        } catch (Exception e3) {
                        }
                        continue;
                    }
                    // With no client socket, accept itself failed, for example because stop()
                    // closed the listening socket. The server then shuts down, calling stop() only
                    // if it was not already called, and start returns.
                    if (this.isRunning) {
                        stop();
                    }
                    return;
                }
            }
        } catch (Exception e2) {
            LLog.E(LLog.GetLogCategory("FirewallProxyForwarder"), "Failed to start the http proxy on port " + this.listenPort + ". Error:" + e2);
        }
    }

    public final void stop() {
        this.isRunning = false;
        try {
            ServerSocket serverSocket = this.serverListenSocket;
            if (serverSocket != null) {
                serverSocket.close();
            }
            // Reset so that a later start() binds a new socket.
            this.serverListenSocket = null;
        } catch (Exception e) {
            LLog.W(LLog.GetLogCategory("FirewallProxyForwarder"), "failed to close the server socket:" + e.toString());
        }
        try {
            ExecutorService executorService = this.executor;
            if (executorService != null) {
                // shutdownNow also interrupts the copy tasks still running on the pool. The
                // executor field keeps the shut-down pool until the next start() replaces it.
                executorService.shutdownNow();
            }
        } catch (Exception e2) {
            LLog.W(LLog.GetLogCategory("FirewallProxyForwarder"), "failed to close the thread pool:" + e2.toString());
        }
    }
}
