package com.pelmerio.mdm.network;

import android.os.Handler;
import android.os.HandlerThread;

import com.pelmerio.mdm.backoffice.LLog;
import com.pelmerio.mdm.backoffice.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

public final class FirewallProxyThread implements Closeable, Runnable {
    /**
     * Both copier fields stay null until run() succeeds, so an earlier close() does nothing.
     */
    public OneWayStreamThread server2clientStream = null;
    public OneWayStreamThread client2serverStream = null;
    public final Socket pSocket;
    public final ExecutorService executorService;
    public final String originalDST;

    static {
        // Starts a HandlerThread named NetworkHandlerThread once, when the class is loaded. The
        // Handler built on its looper is not kept anywhere.
        HandlerThread handlerThread = new HandlerThread("NetworkHandlerThread");
        handlerThread.start();
        new Handler(handlerThread.getLooper());
    }

    public FirewallProxyThread(Socket socket, ExecutorService executorService, String originalDST) {
        this.pSocket = socket;
        this.executorService = executorService;
        this.originalDST = originalDST;
    }

    /**
     * Each resource is closed in its own try, so one failing close does not skip the rest. Null
     * arguments are skipped, except the first socket, which is always closed.
     */
    public static void CloseTheseSockets(String str, BufferedOutputStream bufferedOutputStream, BufferedInputStream bufferedInputStream, Socket socket, BufferedInputStream bufferedInputStream2, BufferedOutputStream bufferedOutputStream2, Socket socket2) {
        LLog.I(LLog.GetLogCategory("FirewallProxyForwarder"), "Closing (probably because of some error) proxy connection to " + str);
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (Exception ignored) {
            }
        }
        if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (Exception ignored) {
            }
        }
        try {
            socket.close();
        } catch (Exception ignored) {
        }
        if (bufferedInputStream2 != null) {
            try {
                bufferedInputStream2.close();
            } catch (Exception ignored) {
            }
        }
        if (bufferedOutputStream2 != null) {
            try {
                bufferedOutputStream2.close();
            } catch (Exception ignored) {
            }
        }
        if (socket2 != null) {
            try {
                socket2.close();
            } catch (Exception ignored) {
            }
        }
    }

    // Sends an HTTP CONNECT for the given destination and waits for a successful status line
    public static boolean sendRequest(Socket socket, InetAddress inetAddress, int port) {
        try {
            String connectRequest = "CONNECT " + Utils.getHTTPConnectHostFromIP(inetAddress, port) + " HTTP/1.0\r\nHost: " + inetAddress.getHostAddress() + ":" + port + "\r\n\r\n";
            // The writer and reader wrap the socket streams directly and are not closed here,
            // because closing them would close the socket the copiers still use.
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            printWriter.print(connectRequest);
            printWriter.flush();
            // Each CRLF is replaced with '#' so the request fits on a single log line.
            LLog.D(LLog.GetLogCategory("FirewallProxyForwarder"), "Firewall connect string: " + connectRequest.replace("\r\n", "#"));
            // Lines are read until one counts as successful, which returns true, or the reader
            // yields null, which returns false; lines before that are only logged.
            while (true) {
                String line = Utils.readLineWithTimeout(bufferedReader);
                if (line == null) {
                    return false;
                }
                if (Utils.isResponseSuccessful(line)) {
                    LLog.D(LLog.GetLogCategory("FirewallProxyForwarder"), "Firewall connect string receiving successful data: " + line.replace("\r\n", "#"));
                    return true;
                }
                LLog.D(LLog.GetLogCategory("FirewallProxyForwarder"), "Firewall connect string receiving data: " + line.replace("\r\n", "#"));
            }
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory("FirewallProxyForwarder"), "Reading response from firewall connect string: exception:" + e);
            e.printStackTrace();
            return false;
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        // Closes both directions; a copier that was never created is skipped.
        OneWayStreamThread serverToClient = this.server2clientStream;
        if (serverToClient != null) {
            serverToClient.closeStream();
        }
        OneWayStreamThread clientToServer = this.client2serverStream;
        if (clientToServer != null) {
            clientToServer.closeStream();
        }
    }

    @Override // java.lang.Runnable
    public final void run() {
        ExecutorService executorService = this.executorService;
        Socket socket2 = this.pSocket;
        String str = this.originalDST;
        StringBuffer stringBuffer = new StringBuffer("");
        BufferedInputStream clientInput = null;
        BufferedOutputStream clientOutput = null;
        Socket socket = null;
        BufferedInputStream serverInput = null;
        BufferedOutputStream serverOutput = null;
        try {
            clientInput = new BufferedInputStream(socket2.getInputStream());
            clientOutput = new BufferedOutputStream(socket2.getOutputStream());
            try {
                // The proxy address and port are fixed. A failed connect is logged and the socket
                // is left null.
                socket = new Socket("127.0.0.1", 23435);
            } catch (ConnectException e) {
                LLog.W(LLog.GetLogCategory("FirewallProxyForwarder"), "Connection error :" + e);
                socket = null;
            } catch (Exception e2) {
                LLog.W(LLog.GetLogCategory("FirewallProxyForwarder"), "Failed to send data out to server. Bypassing up to size " + (-1) + "," + (-1) + ": " + e2);
                socket = null;
            }
            if (socket != null) {
                // A 600000 ms (10 minute) read timeout is set on the proxy socket.
                socket.setSoTimeout(600000);
            }
            serverInput = new BufferedInputStream(socket.getInputStream());
            serverOutput = new BufferedOutputStream(socket.getOutputStream());
            // The destination has the form "host:port"
            InetAddress byName = InetAddress.getByName(str.substring(0, str.lastIndexOf(":")));
            // If the proxy does not confirm the CONNECT, every opened resource is closed and no
            // copying starts.
            if (!sendRequest(socket, byName, Integer.parseInt(str.substring(str.lastIndexOf(":") + 1, str.length())))) {
                CloseTheseSockets(stringBuffer.toString(), clientOutput, clientInput, socket2, serverInput, serverOutput, socket);
                return;
            }
            LLog.D(LLog.GetLogCategory("FirewallProxyForwarder"), "Starting streams for: " + str + " for url " + str);
            // The two copiers mirror each other: source stream, target stream and the two sockets
            // are swapped, and the seventh flag is true only for the client-to-server direction.
            OneWayStreamThread serverToClient = this.server2clientStream = new OneWayStreamThread(serverInput, clientOutput, socket, socket2, str, str, false, false, byName, null);
            this.client2serverStream = new OneWayStreamThread(clientInput, serverOutput, socket2, socket, str, str, true, false, byName, null);
            // run() returns after submitting both tasks, so copying continues on pool threads
            // while this task's thread is freed.
            executorService.submit(serverToClient);
            executorService.submit(this.client2serverStream);
        } catch (Exception e3) {
            LLog.E(LLog.GetLogCategory("FirewallProxyForwarder"), "Http proxy thread failed with error: ", e3);
            CloseTheseSockets(stringBuffer.toString(), clientOutput, clientInput, socket2, serverInput, serverOutput, socket);
        }
    }
}
