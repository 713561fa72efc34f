/*
 * Handles one client connection accepted by the local HTTP proxy. It reads the request header and
 * any declared body from the client socket, works out the target host and port, and uses
 * remote-config rules to decide how the request leaves the device: either straight to the target
 * (bypassed) or through the outside filtering proxy with Basic or AES-based credentials. The rule
 * checks for IP ranges, domain patterns, MMS addresses and user agents are static helpers that
 * read the shared RemoteConfigManager instance. When the upstream socket is ready and the buffered
 * request has been sent, run hands both directions to two OneWayStreamThread tasks on the shared
 * executor, and these report back through connectionClosedCallback. Failure and block paths
 * instead close the client and upstream streams and sockets through CloseTheseSockets.
 */
package com.pelmerio.mdm.network;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.google.common.net.HostAndPort;
import com.pelmerio.mdm.PelmerioApp;
import com.pelmerio.mdm.backoffice.LLog;
import com.pelmerio.mdm.backoffice.LLog.Level;
import com.pelmerio.mdm.backoffice.RemoteConfigAddressRule;
import com.pelmerio.mdm.backoffice.RemoteConfigManager;
import com.pelmerio.mdm.backoffice.Utils;
import com.pelmerio.mdm.backoffice.Utils.AesAuth;
import com.pelmerio.mdm.backoffice.workers.NetworkManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/** Handler of an accepted connection on the HTTP Proxy, running in separate thread. */
public final class HttpProxyThread implements Runnable, Closeable {

    static {
        // Runs once when the class is first loaded. It starts a looper thread named
        // NetworkHandlerThread and builds a Handler on its looper, keeping no reference to either.
        final HandlerThread handlerThread = new HandlerThread("NetworkHandlerThread");
        handlerThread.start();
        new Handler(handlerThread.getLooper());
    }

    /**
     * The owning proxy server. run reads the proxy username, password and AES key from it, and
     * both run and connectionClosedCallback use its shared list of proxy IP entries.
     */
    public final HttpProxyForwarderServer httpServer;
    /**
     * The client socket accepted by the local proxy. Its streams carry the request in and the
     * response out, and it is handed to both stream threads once forwarding starts.
     */
    public final Socket pSocket;
    /**
     * Runs the connection attempts made by SocketConnector on API N and later, and the two
     * OneWayStreamThread tasks started at the end of run.
     */
    public final ExecutorService executorService;

    // Constant
    public static final Pattern parseRequestRegex = Pattern.compile("(CONNECT|GET|POST|HEAD|PUT|DELETE|TRACE)\\s+(.+)(HTTP/1\\.[0-1]).*");
    public static final Pattern parseRequestHttpRegex = Pattern.compile("(GET|POST|HEAD|"
        + "PUT|DELETE|TRACE)(\\s+https?://)([a-zA-Z0-9.:\\-\\[\\]]+)(/.+)(HTTP/1\\.[0-1]).*");
    public static final Pattern parseRequestHttpUrlRegex =
        Pattern.compile("(https?://)([a-zA-Z0-9.:\\-\\[\\]]+)");
    private static final String TAG = LLog.TAG + " HttpProxyForwarder";

    /** Used to keep track of the lifecycle of the server stream */
    public OneWayStreamThread server2clientStream = null;

    /** Used to keep track of the lifecycle of the client stream */
    public OneWayStreamThread client2serverStream = null;

    /**
     * Constructor. We initialize all the members
     */
    public HttpProxyThread(final HttpProxyForwarderServer httpServer,
        final Socket pSocket,
        final ExecutorService executorService) {
        // Only stores the references. No I/O happens until run is called.
        this.httpServer = httpServer;
        this.pSocket = pSocket;
        this.executorService = executorService;
    }


    /** Basic proxy credentials as one request header line. */
    static String getHeaderAuth(final String user, final String password) {
        // Builds one Proxy-Authorization line with HTTP Basic encoding and ends it with CRLF so
        // that run can splice it in just before the blank line of the header. For user "u" and
        // password "p" the result is "Proxy-Authorization: Basic dTpw" followed by CRLF.
        return "Proxy-Authorization: " + okhttp3.Credentials.basic(user, password) + "\r\n";
    }

    /**
     * Closes both halves of a proxied connection in this order: client output, client input,
     * client socket, then upstream input, upstream output and upstream socket. requestMsg is only
     * used in the log line. Each close has its own try, so one failing close does not stop the
     * ones after it.
     */
    public static void CloseTheseSockets(final String requestMsg,
        final BufferedOutputStream osToClient,
        final BufferedInputStream inFromClient,
        final Socket proxySocket,
        final BufferedInputStream inFromServer,
        final BufferedOutputStream outToServer,
        final Socket serverSocket) {

        // Logged at Info on every call, including the block paths in run where no I/O error
        // happened.
        if (LLog.ShouldLog(Level.Info)) {
            LLog.I(TAG,
                "Closing (probably because of some error) proxy connection to " + requestMsg);
        }

        // Close client
        if (osToClient != null) {
            try {
                osToClient.close();
            } catch (final Exception ignored) {

            }
        }

        if (inFromClient != null) {
            try {
                inFromClient.close();
            } catch (final Exception e) {

            }
        }

        // This socket has no null check. A null proxySocket throws inside the try and the catch
        // swallows it.
        try {
            proxySocket.close();
        } catch (final Exception e) {

        }

        // Close server
        if (inFromServer != null) {
            try {
                inFromServer.close();
            } catch (final Exception ignored) {

            }
        }

        if (outToServer != null) {
            try {
                outToServer.close();
            } catch (final Exception ignore) {

            }
        }

        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (final Exception ignore) {

            }
        }
    }

    /**
     * Checks the request against the block IP/port rules and the block domain patterns. The rule
     * lists are copied into arrays for the matcher. Unlike the MMS and user-agent helpers, this
     * method reads RemoteConfigManager.instance directly and does not create it first.
     */
    public static boolean CompareAddressesForBlock(final String url, final String host, final int port,
                                                   final InetAddress[] addresses) {
        if (LLog.ShouldLog(Level.Debug)) {
            LLog.D(LLog.GetLogCategory(), "[-MATCHER-] 4Block -> url: " + url +
                    " -> host: " + host + " - port: " + port + " - ip: " + Arrays.toString(addresses));
        }
        return CompareAddressesWithList(url, host, port, addresses,
            RemoteConfigManager.instance.ip_block_rules.toArray(new RemoteConfigAddressRule[0]),
            RemoteConfigManager.instance.domain_block_pattern_rules.toArray(new Pattern[0]));
    }

    /**
     * Same test as the block check, but against the bypass IP rules and bypass domain patterns.
     */
    public static boolean CompareAddressesForBypass(final String url, final String host, final int port,
                                                    final InetAddress[] addresses) {
        if (LLog.ShouldLog(Level.Debug)) {
            LLog.D(LLog.GetLogCategory(), "[-MATCHER-] 4Bypass -> url: " + url +
                    " -> host: " + host + " - port: " + port + " - ip: " + Arrays.toString(addresses));
        }
        return CompareAddressesWithList(url, host, port, addresses,
            RemoteConfigManager.instance.ip_bypass_rules.toArray(new RemoteConfigAddressRule[0]),
            RemoteConfigManager.instance.domain_bypass_pattern_rules.toArray(new Pattern[0]));
    }

    /**
     * Returns true when any IP rule matches any resolved address of the target together with the
     * port, or when any domain pattern fully matches either url or host. IP rules are skipped when
     * the address array or the rule array is null, for example after a failed DNS lookup or in the
     * MMS-only check. In those cases only the domain patterns can match.
     */
    public static boolean CompareAddressesWithList(final String url, final String host, final int port,
        final InetAddress[] targetAddrArray,
        final RemoteConfigAddressRule[] bypassList,
        final Pattern[] domainBypassList) {
        boolean res = false;
        if (targetAddrArray != null && bypassList != null) {
            for (final RemoteConfigAddressRule rule : bypassList) {
                // On a match the break only leaves this inner loop over addresses. The outer loop
                // over rules keeps running, but res can no longer go back to false.
                for (final InetAddress targetAddr : targetAddrArray) {
                    if (rule != null) {
                        boolean matched = false;
                        try {
                            // A ruleSubnetMaskBits of zero or more selects a masked subnet
                            // compare. A negative value means the rule holds one exact address in
                            // ruleIp.
                            if (rule.ruleSubnetMaskBits >= 0) {
                                final byte[] ipAddress = targetAddr.getAddress();
                                // The address must have the rule's byte count, so a 4-byte rule
                                // never matches a 16-byte address, and its masked value must equal
                                // the rule's masked subnet. For the port, ruleStartPort of zero or
                                // less allows any port. When ruleEndPort is above zero the range
                                // is inclusive, so 8000–8080 matches 8080 but not 8081. Otherwise
                                // only the exact start port matches, so start 443 with end 0
                                // matches only 443.
                                if (ipAddress.length == rule.ruleBytesSubnetCount &&
                                new BigInteger(ipAddress).and(rule.ruleBigMask).equals(rule.ruleBigSubnetMasked) &&
                                (rule.ruleStartPort <= 0 || (rule.ruleEndPort > 0
                                    ? rule.ruleStartPort <= port && port <= rule.ruleEndPort
                                    : rule.ruleStartPort == port)))
                                {
                                    matched = true;
                                }
                            } else {
                                // Exact-address rule: the InetAddress values are compared with
                                // equals, then the same port test as in the subnet branch is
                                // applied.
                                if (rule.ruleIp.equals(targetAddr)) {
                                    if (rule.ruleStartPort <= 0 || (rule.ruleEndPort > 0
                                            ? rule.ruleStartPort <= port && port <= rule.ruleEndPort
                                            : rule.ruleStartPort == port)) {
                                        matched = true;
                                    }
                                }
                            }
                        } catch (final Exception e) {
                            // A rule that throws during the compare is logged and counted as no
                            // match, so one bad rule does not abort the whole check.
                            LLog.E(LLog.GetLogCategory(),
                                    "Checking bypass: Failed to compare the address '" + targetAddr.toString() + "' with rule " + rule.ruleDef + ". Error = " + e.getMessage());
                        }
                        if (matched) {
                            if (LLog.ShouldLog(Level.Info)) {
                                LLog.I(LLog.GetLogCategory(), "[-MATCHER-] IP Match request " + targetAddr + ":" + port + " to rule");
                            }
                            res = true;
                            break;
                        }
                    }
                }
            }
        }
        if (domainBypassList != null) {
            for (Pattern bypass : domainBypassList) {
                if (bypass.matcher(url).matches() || bypass.matcher(host).matches()) {
                    if (LLog.ShouldLog(Level.Info)) {
                        LLog.I(LLog.GetLogCategory(), "[-MATCHER-] DOMAIN Match request " + url + " or host " + host + " to domain rule");
                    }
                    // The first matching domain pattern returns at once, without looking at res.
                    return true;
                }
            }
        }
        return res;
    }

    /**
     * Creates the shared RemoteConfigManager and builds its rules when none exists or needsRefresh
     * is set. The flag is cleared before createRules runs. Only the MMS domain patterns are
     * checked, because the IP rule array is passed as null.
     */
    public static boolean CompareMMSAddressForBypass(final String url, final String host, final int port,
            final InetAddress[] ip) {
        if (RemoteConfigManager.instance == null || RemoteConfigManager.needsRefresh) {
            final RemoteConfigManager manager = new RemoteConfigManager();
            RemoteConfigManager.instance = manager;
            RemoteConfigManager.needsRefresh = false;
            manager.createRules();
        }
        RemoteConfigManager configManager = RemoteConfigManager.instance;
        // If instance is still null at this point, a new manager is used without calling
        // createRules. Its pattern list is then whatever a freshly constructed manager holds.
        if (configManager == null) {
            configManager = new RemoteConfigManager();
        }
        return CompareAddressesWithList(url, host, port, ip, null,
                configManager.domain_mms_bypass_pattern_rules.toArray(new Pattern[0]));
    }

    public static boolean CompareMMSUrlForBypass(final String url) {
        List<Pattern> mmsPatternList = new ArrayList<>();
        // The pattern is compiled again on every call.
        mmsPatternList.add(Pattern
                .compile("http(s)?:\\/\\/((([A-Za-z0-9]|\\.|\\-)+(\\:[0-9]+)?))\\/servlets\\/mms\\?message-id=[A-Fa-f0-9]+(\\&.*)*"));
        for (Pattern pattern : mmsPatternList) {
            if (pattern.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when any user-agent block pattern fully matches the User-Agent value. Without
     * that header the value is the empty string, so only patterns that accept an empty string can
     * match. run does not block on this result alone.
     */
    public static boolean CompareUserAgentForBlock(final String userAgent) {
        // Uses the same rebuild of the shared manager as the MMS check, so the first caller after
        // a refresh request rebuilds the rules.
        if (RemoteConfigManager.instance == null || RemoteConfigManager.needsRefresh) {
            final RemoteConfigManager manager = new RemoteConfigManager();
            RemoteConfigManager.instance = manager;
            RemoteConfigManager.needsRefresh = false;
            manager.createRules();
        }
        RemoteConfigManager configManager = RemoteConfigManager.instance;
        if (configManager == null) {
            configManager = new RemoteConfigManager();
        }
        final Pattern[] blockList =
            configManager.useragent_block_pattern_rules.toArray(new Pattern[0]);
        for (Pattern block : blockList) {
            if (block.matcher(userAgent).matches()) return true;
        }
        return false;
    }

    /**
     * Returns true if the user agent matches a bypass pattern
     *
     * @param userAgent The user agent
     * @return true if the user agent matches a bypass pattern false otherwise
     */
    public static boolean CompareUserAgentForBypass(final String userAgent) {
        if (RemoteConfigManager.instance == null || RemoteConfigManager.needsRefresh) {
            final RemoteConfigManager manager = new RemoteConfigManager();
            RemoteConfigManager.instance = manager;
            RemoteConfigManager.needsRefresh = false;
            manager.createRules();
        }
        RemoteConfigManager configManager = RemoteConfigManager.instance;
        if (configManager == null) {
            configManager = new RemoteConfigManager();
        }
        final Pattern[] bypassList =
            configManager.useragent_bypass_pattern_rules.toArray(new Pattern[0]);
        // Uses a full-string match, so a pattern has to cover the whole value, for example
        // ".*Firefox.*" rather than "Firefox".
        for (Pattern bypass : bypassList) {
            if (bypass.matcher(userAgent).matches()) return true;
        }
        return false;
    }

    //
    // Returns the position of the empty line that ends the header (CRLFCRLF or LFLF),
    // or the last index when there is none.
    //
    public static int findFirstEmptyLine(final byte[] arr) {
        // Starts at index 3 because the CRLF test looks back three bytes. Arrays shorter than four
        // bytes skip the loop and fall through to length - 1.
        for (int i = 3; i < arr.length; i++) {
            // For a CRLF header the returned index is the second CR. The bytes before it are every
            // header line with its CRLF, and the remaining bytes start with the closing CRLF. In
            // "GET / HTTP/1.1\r\n\r\n" (18 bytes) the match is at i = 17, so 16 is returned.
            if (arr[i - 3] == '\r' && arr[i - 2] == '\n' && arr[i - 1] == '\r' && arr[i] == '\n') {
                return i - 1;
            }
            // For an LF-only header the second LF is returned, for example 15 for "GET /
            // HTTP/1.1\n\n", so the prefix keeps the first LF.
            if ((arr[i - 1] == '\n' && arr[i] == '\n')) {
                return i;
            }
        }
        // With no blank line the result is length - 1. That is -1 for an empty array and 1 for a
        // two-byte "\r\n". Callers treat only values of zero or less as "no empty line".
        return arr.length - 1;
    }

    /**
     * Reads the request header line by line, rebuilds it with CRLF line ends, then reads any body
     * announced by Content-Length. Along the way it fills the caller's buffers with the Host
     * value, the target, verb and version from the request line, and the User-Agent value. If an
     * exception happens while header lines are being read, the result is an empty array, because
     * the buffered text is only written after the loop.
     */
    public static byte[] getHTTPData(
        final BufferedInputStream inputStream, final StringBuffer hostHdr,
        final StringBuffer requestUrl,
        final StringBuffer requestVerb, final StringBuffer httpVersion,
        final StringBuffer userAgent) {

        final ByteArrayOutputStream byteArrayBuffer = new ByteArrayOutputStream();

        final StringBuffer streamData = new StringBuffer("");
        String tmpStreamData;
        try {
            boolean isFirstRequestLine = true;
            int contentLength = 0;
            // The loop ends at end of stream (null) or at the first empty line, which is the blank
            // line that closes the header.
            while (true) {
                tmpStreamData = readLine(inputStream);
                if (tmpStreamData == null || tmpStreamData.length() == 0) {
                    break;
                }
                if (LLog.ShouldLog(Level.Debug)) {
                    LLog.D(TAG, "Read data in streamHTTP: " + tmpStreamData);
                }

                // Only the first line is matched against parseRequestRegex. Group 1 is the verb,
                // group 2 the greedy target with trailing spaces trimmed, and group 3 the version.
                // "CONNECT example.com:443 HTTP/1.1" gives CONNECT, "example.com:443" and
                // HTTP/1.1. A line that does not match leaves all three buffers empty.
                if (isFirstRequestLine) {
                    isFirstRequestLine = false;
                    try {
                        final Pattern patternRequest = parseRequestRegex;
                        final Matcher matcher = patternRequest.matcher(tmpStreamData);
                        if (matcher.matches()) {
                            if (matcher.groupCount() > 0) {
                                requestUrl.append(matcher.group(2).trim());
                                requestVerb.append(matcher.group(1).trim());
                                httpVersion.append(matcher.group(3).trim());
                            } else {
                                if (LLog.ShouldLog(Level.Debug)) {
                                    LLog.D(TAG,
                                        "Failed to parse url from first line of proxy request. Regex returned invalid data:"
                                            + tmpStreamData);
                                }
                            }
                        } else {
                            if (LLog.ShouldLog(Level.Debug)) {
                                LLog.D(TAG,
                                    "Failed to parse url from first line of proxy request from data:"
                                        + tmpStreamData);
                            }
                        }

                    } catch (final Exception e) {
                        if (LLog.ShouldLog(Level.Debug)) {
                            LLog.D(TAG, "Failed to parse url from http proxy request. " + e);
                        }
                    }
                }
                // Every stored line gets CRLF, so a client that sent LF-only lines is forwarded
                // with CRLF endings.
                streamData.append(tmpStreamData);
                streamData.append("\r\n");
                // Host is recognized only at the start of a line, case-insensitively. A later Host
                // line replaces an earlier one because the buffer is cleared first.
                final int iHIdx = tmpStreamData.toLowerCase().startsWith("host:") ? 0 : -1;
                if (iHIdx >= 0) {
                    hostHdr.setLength(0);
                    hostHdr.append(tmpStreamData.substring(iHIdx + "host:".length()).trim());
                }
                // User-Agent and Content-Length are found anywhere in a line with indexOf. A
                // header whose name ends in one of these, such as X-Original-User-Agent, therefore
                // also sets the value, and the last such line wins.
                final int iUIdx = tmpStreamData.toLowerCase().indexOf("user-agent:");
                if (iUIdx >= 0) {
                    userAgent.setLength(0);
                    userAgent.append(
                        tmpStreamData.substring(iUIdx + "user-agent:".length()).trim());
                }

                final int iCIdx = tmpStreamData.toLowerCase().indexOf("content-length:");
                if (iCIdx >= 0) {
                    // A non-numeric length makes parseInt throw. The outer catch handles it, and
                    // the returned array is then empty.
                    contentLength = Integer.parseInt(
                        tmpStreamData.substring(iCIdx + "content-length:".length()).trim());
                }

            }

            // Adds the closing blank line, so after a normal loop exit the rebuilt header always
            // ends with CRLF CRLF.
            streamData.append("\r\n");
            // ISO-8859-1 encodes each char as one byte, so streamData.length() equals the byte
            // count. Because readLine built the chars from single bytes, the header bytes
            // round-trip unchanged apart from line endings.
            byteArrayBuffer.write(streamData.toString().getBytes("ISO-8859-1"), 0, streamData.length());
            if (contentLength > 0) {
                try {
                    byte[] buf = new byte[1024];
                    int offset = 0;
                    int retVal = 0;
                    // Reads in 1024-byte chunks until at least contentLength bytes have arrived or
                    // the stream ends. One read can take more than needed. For example, with
                    // Content-Length 10 and 30 bytes already sent, all 30 are read and become part
                    // of the returned request.
                    while (offset < contentLength) {
                        retVal = inputStream.read(buf);
                        if (retVal < 0) {
                            break;
                        } else {
                            byteArrayBuffer.write(buf, 0, retVal);
                            offset += retVal;
                        }
                    }
                } catch (final Exception exp) {
                    // A failure in the middle of the body keeps the header and whatever body bytes
                    // were already read.
                    if (LLog.ShouldLog(Level.Warning)) {
                        LLog.W(TAG, "Error getting HTTP body: " + exp);
                    }
                }

            }

        } catch (final Exception e) {
            if (LLog.ShouldLog(Level.Warning)) {
                LLog.W(TAG, "Error getting HTTP data. Error=" + e);
            }
        }
        try {
            byteArrayBuffer.flush();
        } catch (final Exception e) {

        }
        return byteArrayBuffer.toByteArray();

    }

    /**
     * Reads one line as raw bytes cast to chars and returns it without the terminator. A line
     * stops at LF, CR, a zero byte or end of stream. The result is null only when the stream is
     * already at its end, and "" for a blank line, which getHTTPData uses to stop.
     */
    public static String readLine(final BufferedInputStream inputStream) {
        int nextChar;
        final StringBuilder header = new StringBuilder("");
        try {
            // Peeks one byte with mark/reset so that end of stream can be told apart from an empty
            // line without consuming data.
            inputStream.mark(1);
            int peek = inputStream.read();
            if (peek == -1) {
                return null;
            }
            inputStream.reset();

            while ((nextChar = inputStream.read()) >= 0) {

                if (nextChar == 0 || nextChar == '\n' || nextChar == '\r') {
                    break;
                }
                header.append((char) nextChar);
            }
            // CR followed by LF is consumed as one line end. A lone CR also ends the line, and
            // reset pushes the next byte back so the following call sees it. For example, "a\r\nb"
            // yields "a" and then "b".
            if (nextChar == '\r') { // we got a new line
                inputStream.mark(1);
                if (inputStream.read() != '\n') {
                    inputStream.reset();
                }
            }
        } catch (final Exception exp) {
            // On an I/O error the chars read so far are returned. This may be an empty string,
            // which ends the header in getHTTPData.
            if (LLog.ShouldLog(Level.Warning)) {
                LLog.W(TAG, "Error getting header: " + exp.toString());
            }
        }
        return header.toString();
    }

    @Override
    public void close() {
        // Closes both forwarding directions if run got far enough to create them. Either field is
        // still null when run returned earlier.
        if (this.server2clientStream != null) this.server2clientStream.closeStream();
        if (this.client2serverStream != null) this.client2serverStream.closeStream();
    }

    /**
     * Notify the parent thread that the provided connection has been
     * closed
     */
    public void connectionClosedCallback(final boolean bypassed, final int size, final InetAddress ip,
        final String request, final String requestVerb, final boolean closedFromRead) {
        // Called when a forwarding direction ends. The word "client" or "server" in the log is
        // chosen only by the bypassed flag.
        if (LLog.ShouldLog(Level.Debug)) {
            LLog
                .D(LLog.GetLogCategory(),
                    "Connection closed (" + (bypassed ? "client" : "server") + ") for " + request
                        + " and url " + requestVerb +
                        " and ip: " + ip + " and total data = " + size + " and closedFromRead = "
                        + closedFromRead);
        }

        // Acts only on a filtered connection that closed on read with zero bytes, and only when
        // the address's host name equals the configured proxy server name. getHostName may do a
        // reverse DNS lookup when the address was built from a raw IP.
        if (!bypassed && size == 0 && closedFromRead
            && Objects.equals(NetworkManager.proxyServer, ip.getHostName())) {
            //If the proxy closes the connection, we manually delete it and add it at the end of the array of IP addresses to avoid using it again.
            for (final IpTimestampPair pair : httpServer.syncronizedProxyIpList) {
                // Removes only the first entry with this address. Breaking right after remove
                // means the for-each iterator is not used again on the changed list.
                if (pair.inetAddress.equals(ip)) {
                    httpServer.syncronizedProxyIpList.remove(pair);
                    break;
                }
            }
            SystemClock.elapsedRealtime();
            // The re-added entry has only inetAddress set. Appending it moves the address to the
            // end of the list that run passes to SocketConnector.
            final IpTimestampPair newPair = new IpTimestampPair();
            newPair.inetAddress = ip;
            httpServer.syncronizedProxyIpList.add(newPair);
            if (LLog.ShouldLog(Level.Debug)) {
                LLog.D(LLog.GetLogCategory(), ip + " has been added to the syncronizedProxyIpList");
            }
        }

    }

    @Override
    @SuppressLint("NewApi")
    public void run() {


        // A holder that any connect path below can fill. Every close call reads it with
        // serverSocket.get(), which may still be null.
        final AtomicReference<Socket> serverSocket = new AtomicReference<>(null);
        BufferedInputStream inFromServer = null;
        BufferedInputStream inFromClient = null;
        BufferedOutputStream osToClient = null;
        BufferedOutputStream outToServer = null;
        // receivedHdr gets the Host header value and serverHdr the request target, because
        // getHTTPData takes its buffers in that order. Below, they become requestUrl and
        // serverUrl.
        final StringBuffer receivedHdr = new StringBuffer();
        final StringBuffer serverHdr = new StringBuffer();
        final StringBuffer requestVerb = new StringBuffer();
        final StringBuffer requestVersion = new StringBuffer();
        String proxyPassword = "";
        String proxyUsername = "";
        String aesKey = null;
        final StringBuffer userAgent = new StringBuffer();

        try {

            if (LLog.ShouldLog(Level.Debug)) {
                LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Socket port: " + this.pSocket.getPort());
            }

            // The client streams are buffered, and readLine depends on BufferedInputStream's
            // mark/reset support.
            inFromClient = new BufferedInputStream(this.pSocket.getInputStream());
            osToClient = new BufferedOutputStream(this.pSocket.getOutputStream());

            // The whole header and declared body are read before any rule is checked. The request
            // is therefore held in memory and can be forwarded with an extra header inserted.
            byte[] requestData = getHTTPData(inFromClient, receivedHdr, serverHdr,
                requestVerb, requestVersion, userAgent);
            // Equal to requestData.length.
            final int dataLen = Array.getLength(requestData);
            String requestUrl = receivedHdr.toString();
            final String serverUrl = serverHdr.toString();
            final String requestVerbStr = requestVerb.toString();
            final String requestVersionStr = requestVersion.toString();
            final String userAgentStr = userAgent.toString();

            if (LLog.ShouldLog(Level.Debug)) {
                LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                    "\nGot request for " + requestUrl + " with url " + serverUrl +
                        ".\nVerb is " + requestVerbStr + ".\nUser agent is: " + userAgentStr);
            }
            if (LLog.ShouldLog(Level.Verbose)) {
                LLog.V(LLog.GetLogCategory(), "Complete request: " + new String(requestData, 0, dataLen));
            }

            // Fallback version for the locally built 200 and 500 replies when the request line did
            // not parse.
            String appRequestVersion = requestVersionStr.trim();
            if (appRequestVersion.length() == 0) {
                appRequestVersion = "HTTP/1.1";
            }

            int intPort = 80;
            boolean httpProtocol = true;
            if (serverUrl.contains("https://")) {
                intPort = 443;
                httpProtocol = false;
            } else {
                if (serverUrl.contains(":443")) {
                    intPort = 443;
                    httpProtocol = false;
                }
            }
            if (requestUrl.trim().length() == 0 && serverUrl.length() != 0) {

                final Pattern patternRequest = parseRequestHttpUrlRegex;
                final Matcher matcher = patternRequest.matcher(serverUrl);
                if (matcher.matches() && matcher.groupCount() > 0) {
                    requestUrl = matcher.group(2).trim();
                    if (LLog.ShouldLog(Level.Debug)) {
                        LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                            "Got host and port " + requestUrl + " (" + intPort + ") from url "
                                + serverUrl);
                    }

                }
            }

            InetAddress[] proxyServerIpParsed = null;
            String hostName = "";
            try {
                // Guava's HostAndPort splits host and optional port and accepts bracketed IPv6.
                // "example.com:8443" gives host example.com and port 8443, while "example.com"
                // keeps the guessed port. All resolved addresses feed the IP rules. On a parse or
                // DNS failure the array stays null and only domain patterns can match.
                final HostAndPort hostAndPort = HostAndPort.fromString(requestUrl);
                hostName = hostAndPort.getHost();
                intPort = hostAndPort.getPortOrDefault(intPort);
                proxyServerIpParsed = InetAddress.getAllByName(hostName);
            } catch (final Exception e) {
                if (LLog.ShouldLog(Level.Error)) {
                    LLog.E(LLog.GetLogCategory("HttpProxyForwarder"), "Failed to get ip and port from request", e);
                }
            }
            if (LLog.ShouldLog(Level.Debug)) {
                LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                    "Parsed host is: " + hostName + " -> port: " + intPort + " -> url: " + serverUrl);
            }

            // The bypass decision runs in this order: bypass-list match not also blocked, MMS,
            // empty target and host, bypass list again, then user-agent bypass. Once a step sets
            // isBypassed, the later list steps are skipped. When the first step succeeds, the
            // reason stays "simple forwarder".
            boolean isBypassed = false;
            String bypassReason = "simple forwarder";

            try {
                if (CompareAddressesForBypass(requestUrl, hostName, intPort, proxyServerIpParsed)
                    &&
                    !CompareAddressesForBlock(requestUrl, hostName, intPort,
                        proxyServerIpParsed)) {
                    isBypassed = true;
                }
            } catch (final Exception e) {
                // An exception from the rule check leaves isBypassed false, and the decision
                // continues with the MMS test.
                LLog.E(LLog.GetLogCategory(), "Error matching bypass address");
            }

            // MMS detection first tries the MMS domain patterns against the Host value and host
            // name, then the URL shape of the request target.
            boolean isMms = CompareMMSAddressForBypass(requestUrl, hostName, intPort,
                    proxyServerIpParsed);
            if (!isMms) {
                isMms = CompareMMSUrlForBypass(serverUrl);
            }

            if (isMms) {
                if (LLog.ShouldLog(Level.Debug)) {
                    LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                            "This connection is bypassed as mms: " + requestUrl
                                    + " with url " + serverUrl);
                }
                bypassReason = "reason: MMS";
                isBypassed = true;
            }

            // A request with neither a target nor a host name is sent direct rather than through
            // the filter proxy.
            if (serverUrl.trim().length() == 0) {
                if (hostName.trim().length() == 0) {
                    if (LLog.ShouldLog(Level.Debug)) {
                        LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                            "This connection is bypassed as empty: " + requestUrl
                                + " with url "
                                + serverUrl);
                    }
                    bypassReason = "reason: empty request url or host";
                    isBypassed = true;
                }
            }

            if (!isBypassed) {
                // Same test as the first step. It is reached only when no earlier step bypassed
                // the connection, so it sets the reason to "bypass list".
                isBypassed =
                    (CompareAddressesForBypass(requestUrl, hostName, intPort,
                        proxyServerIpParsed) && !CompareAddressesForBlock(
                        requestUrl, hostName, intPort, proxyServerIpParsed));
                if (isBypassed) {
                    bypassReason = "reason: bypass list";
                }
            }

            if (!isBypassed) {
                // User-agent bypass is checked only when no address, MMS or empty-request rule
                // applied.
                isBypassed = CompareUserAgentForBypass(userAgentStr);
                if (isBypassed) {
                    if (LLog.ShouldLog(Level.Verbose)) {
                        LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Connection to " + hostName + ":" + intPort +
                            " is bypassed because of user agent");
                    }
                    bypassReason = "reason: user agent";
                }
            }

            if (LLog.ShouldLog(Level.Verbose)) {
                LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Connection to " + hostName + ":" + intPort + " " +
                    (isBypassed ? "is bypassed" : "is filtered"));
            }

            // Now if we need to process the data that we get from the client
            if (!isBypassed) {
                //Check if fast block should be done.
                if (CompareAddressesForBlock(serverUrl, hostName, intPort, proxyServerIpParsed)) {
                    // The block lists matched, with the request target as url where the bypass
                    // checks used the Host value. The client gets no response, only closed
                    // sockets.
                    if (LLog.ShouldLog(Level.Verbose)) {
                        LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Connection to " + hostName + ":" + intPort +
                                " matches BLOCK DOMAIN LIST");
                    }

                    // Close sockets and exit
                    CloseTheseSockets(receivedHdr.toString(), osToClient, inFromClient,
                            this.pSocket, inFromServer, outToServer, serverSocket.get());
                    return;
                }

                // A user-agent block match alone is not enough. The connection is closed only when
                // the target also matches the domain patterns tied to blocked user agents;
                // otherwise it goes on to the filter proxy.
                if (CompareUserAgentForBlock(userAgentStr)) {
                    if (LLog.ShouldLog(Level.Verbose)) {
                        LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Connection to " + hostName + ":" + intPort +
                                " matches user agent");
                    }

                    // Same rebuild of the shared rule manager as in the static helpers, so
                    // getBlockedUserAgentDomainPatterns reads current rules.
                    if (RemoteConfigManager.instance == null || RemoteConfigManager.needsRefresh) {
                        final RemoteConfigManager manager = new RemoteConfigManager();
                        RemoteConfigManager.instance = manager;
                        RemoteConfigManager.needsRefresh = false;
                        manager.createRules();
                    }
                    RemoteConfigManager configManager = RemoteConfigManager.instance;
                    if (configManager == null) {
                        configManager = new RemoteConfigManager();
                    }
                    final Pattern[] domainDataArray = configManager.getBlockedUserAgentDomainPatterns();
                    // The IP rules are passed as null, so only domain patterns apply, tested
                    // against the request target and the host name.
                    if (CompareAddressesWithList(serverUrl, hostName, intPort, proxyServerIpParsed, null, domainDataArray)) {

                        if (LLog.ShouldLog(Level.Verbose)) {
                            LLog.V(LLog.GetLogCategory(), "Connection to " + hostName + ":" + intPort +
                                    " is BLOCKED because of a domain for the user agent");
                        }

                        // Close sockets and exit
                        CloseTheseSockets(receivedHdr.toString(), osToClient, inFromClient,
                                this.pSocket, inFromServer, outToServer, serverSocket.get());
                        return;
                    }
                }
            }

            // Address reported by SocketConnector for the final upstream connection, passed to the
            // stream threads. It stays null on the pre-N paths and when stage two reconnects to a
            // known proxy IP.
            InetAddress connectedAddress = null;
            if (!isBypassed) {
                if (LLog.ShouldLog(Level.Debug)) {
                    LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                        "Request to " + requestUrl + " -> url: " + serverUrl +
                            " is sent it to outside proxy to be filtered.");
                }

                // For AES proxy and Proxy Users
                proxyUsername = httpServer.GetProxyUsername();
                // Credentials and the AES key are read from the owning server for each connection.
                proxyPassword = httpServer.GetProxyPassword();
                String proxyServer = NetworkManager.proxyServer;
                int proxyPort = NetworkManager.proxyPort;
                // A null host or a port of 0 means the proxy settings are not loaded yet.
                // initializeProxyData is asked to fill them, and the values are read once more.
                final boolean isProxyAvailable = proxyServer != null && proxyPort != 0;
                if (!isProxyAvailable) {
                    if (LLog.ShouldLog(Level.Debug)) {
                        LLog.D(LLog.GetLogCategory(), "proxyServer = " + proxyServer + " ; proxyPort = " + proxyPort);
                    }
                    NetworkManager.initializeProxyData();
                    proxyServer = NetworkManager.proxyServer;
                    proxyPort = NetworkManager.proxyPort;
                }
                aesKey = httpServer.GetProxyAesKey();

                InetAddress proxyServerAddress = null;
                try {
                    final AtomicReference<String> error = new AtomicReference<>("");
                    // On API N and later the connector tries the proxy's addresses with the shared
                    // proxy IP list and the executor. Older versions open a plain blocking Socket
                    // by host name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        final SocketConnector.ConnectionResult connectionResult = SocketConnector.connectToFirstReachableAddress(
                            proxyServer, proxyPort, executorService,
                            httpServer.syncronizedProxyIpList, Boolean.TRUE);
                        // A null socket is turned into an exception so that it lands in the catch
                        // below. The catch leaves the holder empty, and the null check further
                        // down then closes the request.
                        if (connectionResult.getSocket() == null) {
                            throw new Exception("Failed to connect to any ip of proxyServer: " +
                                    proxyServer + " -> error = " + error +
                                    " for host: " + requestUrl);
                        }
                        proxyServerAddress = connectionResult.getSocket().getInetAddress();
                        if (LLog.ShouldLog(Level.Debug)) {
                            LLog.D(LLog.GetLogCategory(),
                                "Successfully connected to proxyServer (" + proxyServer + ")" +
                                    " with IP: " + proxyServerAddress + " for host: " + requestUrl);
                        }
                        serverSocket.set(connectionResult.getSocket());
                        connectedAddress = connectionResult.address;
                    } else {
                        serverSocket.set(new Socket(proxyServer, proxyPort));
                    }
                } catch (final ConnectException e) {
                    if (LLog.ShouldLog(Level.Warning)) {
                        LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Connection error : " + e
                            + " for host: " + requestUrl);

                        final StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        final String stacktrace = sw.toString();
                        LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Stacktrace: \n" + stacktrace);
                    }
                    connectedAddress = null;
                } catch (final Exception e) {
                    if (LLog.ShouldLog(Level.Warning)) {
                        LLog.W(LLog.GetLogCategory("HttpProxyForwarder"),
                               "Failed to send data out to server. Bypassing up to size -1,-1: " + e);
                        final StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        final String stacktrace = sw.toString();
                        LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), "Stacktrace: \n" + stacktrace);
                    }
                    connectedAddress = null;
                }

                // For one specific application package, filtered requests not taken as port 443
                // are closed right after the proxy connect, without any reply.
                if (PelmerioApp.instance.applicationContext().getPackageName()
                    .equals("com.pelmerio.mdm.gtsafe") && !isBypassed && httpProtocol) {
                    // Close sockets and exit
                    CloseTheseSockets(receivedHdr.toString(),
                        osToClient,
                        inFromClient, pSocket, inFromServer, outToServer, serverSocket.get());
                    return;
                }

                // Covers every failed connect above, because both catch blocks leave the holder
                // empty.
                if (!isBypassed && serverSocket.get() == null) {
                    // Close sockets and exit
                    CloseTheseSockets(receivedHdr.toString(),
                        osToClient,
                        inFromClient, pSocket, inFromServer, outToServer, serverSocket.get());
                    return;
                }

                // A 600000 ms read timeout, so ten minutes of silence from the proxy make a read
                // fail.
                serverSocket.get().setSoTimeout(600000);
                final InputStream serverInputStream = serverSocket.get().getInputStream();
                inFromServer = new BufferedInputStream(serverInputStream);
                outToServer = new BufferedOutputStream(serverSocket.get().getOutputStream());

                // A non-empty AES key selects the two-stage AES handshake. Otherwise Basic proxy
                // credentials are spliced into the header.
                if (aesKey != null && !aesKey.isEmpty()) {
                    // Check if the user wants to use AES key

                    if (LLog.ShouldLog(Level.Debug)) {
                        LLog.D(LLog.GetLogCategory("HttpProxyForwarder"), "Sending aes auth to server for address " +
                            requestUrl.replace("\r\n", "\n"));
                    }

                    // The header is split at the blank line so the MAuthKey header with value 0
                    // can be inserted after the last header line. The rest, starting with the
                    // closing CRLF, is written after it.
                    final int firstLineLen = findFirstEmptyLine(requestData);
                    if (firstLineLen > 0) {

                        outToServer.write(requestData, 0, firstLineLen);

                    } else {
                        // This propagates to run's outer catch, which closes both sides.
                        throw new Exception(
                            "Error while parsing http header. No empty line found!");
                    }

                    final Pattern vectorPatter = AesAuth.iv_pattern;
                    outToServer.write("X-Pelmerio-MAuthKey: 0\r\n".getBytes());
                    outToServer.write(requestData, firstLineLen, dataLen - firstLineLen);
                    outToServer.flush();

                    final ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
                    // GetIvResponse reads the proxy's reply from the raw socket stream, fills
                    // responseStream, and returns a code for the branches below. "0" fails the
                    // connection, "1" keeps it, and any other value is used for stage two.
                    final String authResponse = AesAuth.GetIvResponse(serverInputStream, responseStream);
                    if (authResponse.equals("0")) {
                        final String errorMsg =
                            "Failed to authenticate with AES proxy server (" + proxyServer +
                                " : " + proxyPort
                                + "). Original server: " + requestUrl;
                        if (LLog.ShouldLog(Level.Warning)) {
                            LLog.W(LLog.GetLogCategory("HttpProxyForwarder"), errorMsg);
                        }
                        if (LLog.ShouldLog(Level.Debug)) {
                            LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                                "Request sent was: " + new String(requestData, 0, dataLen)
                                    + " with aes header inserted at " + firstLineLen
                                    + ":X-Pelmerio-MAuthKey: 0\r\n");
                        }

                        // A rejected first stage ends in the outer catch, so the client only sees
                        // its socket close.
                        throw new Exception(errorMsg);
                    } else if (authResponse.equals("1")) {

                        if (LLog.ShouldLog(Level.Warning)) {
                            LLog.W(LLog.GetLogCategory("HttpProxyForwarder"),
                                "Already authenticated with AES proxy (" + proxyServer
                                    + " : " + proxyPort
                                    + "). Original server: "
                                    + requestUrl);
                        }

                        // The bytes collected in responseStream go to the client, and the current
                        // upstream connection is kept for the stream threads.
                        final byte[] iv = responseStream.toByteArray();
                        osToClient.write(iv, 0, iv.length);
                    } else {
                        // Any other response starts the second auth stage on a new connection

                        try {
                            // The first connection is torn down completely before stage two. The
                            // buffered streams, the raw stream and the socket each close under
                            // their own try, so one failure does not skip the rest.
                            inFromServer.close();
                            outToServer.close();
                        } catch (final Exception e) {
                            if (LLog.ShouldLog(Level.Error)) {
                                LLog.E(LLog.GetLogCategory("HttpProxyForwarder"),
                                    "Error closing buffered input stream after proxy responded with authentication required.", e);
                            }
                        }

                        try {
                            serverInputStream.close();
                        } catch (final Exception e) {
                            if (LLog.ShouldLog(Level.Error)) {
                                LLog.E(LLog.GetLogCategory("HttpProxyForwarder"),
                                    "Error closing input stream after proxy responded with authentication required.", e);
                            }
                        }

                        try {
                            serverSocket.get().close();
                        } catch (final Exception e) {
                            if (LLog.ShouldLog(Level.Error)) {
                                LLog.E(LLog.GetLogCategory("HttpProxyForwarder"),
                                    "Error closing socket after proxy responded with authentication required.", e);
                            }
                        }

                        final AtomicReference<String> error = new AtomicReference<>("");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // When the first connect produced an address, stage two reconnects to
                            // that same IP directly. connectedAddress is cleared because this
                            // socket did not come from the connector.
                            if (proxyServerAddress != null) {
                                serverSocket.set(new Socket(proxyServerAddress, proxyPort));
                                LLog.D(LLog.GetLogCategory(), "Successfully connected to proxyServerIP (aes) (" + proxyServerAddress + ")");
                                connectedAddress = null;
                            } else {
                                // Without a known address the connector is used again, exactly as
                                // for the first connect.
                                final SocketConnector.ConnectionResult connectionResult = SocketConnector.connectToFirstReachableAddress(
                                    proxyServer,
                                    proxyPort,
                                    executorService,
                                    httpServer.syncronizedProxyIpList,
                                    Boolean.TRUE);
                                if (connectionResult.getSocket() != null) {
                                    LLog.D(LLog.GetLogCategory(),
                                        "Successfully connected to proxyServer (aes) (" + proxyServer + ") with IP: " +
                                        connectionResult.getSocket().getInetAddress());
                                    serverSocket.set(connectionResult.getSocket());
                                    connectedAddress = connectionResult.address;
                                } else {
                                    throw new Exception(
                                        "Failed to connect to any ip of proxyServer (aes): " + proxyServer + "-> error = "
                                            + error
                                    );
                                }
                            }
                        } else {
                            serverSocket.set(new Socket(proxyServer, proxyPort));
                            connectedAddress = null;
                        }

                        // Same ten-minute read timeout as on the first connection.
                        serverSocket.get().setSoTimeout(600000);
                        inFromServer = new BufferedInputStream(serverSocket.get().getInputStream());
                        outToServer = new BufferedOutputStream(serverSocket.get().getOutputStream());

                        if (LLog.ShouldLog(Level.Debug)) {
                            LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                                "Sending connect request AES proxy (" + proxyServer + " : "
                                    + proxyPort
                                    + ") with response " + authResponse + ". Original server: "
                                    + requestUrl);
                        }

                        // Check if we can authenticate to the server
                        outToServer.write(requestData, 0, firstLineLen);
                        // Stage two resends the full request with an auth header computed from
                        // username, password, AES key and the first reply. The header is inserted
                        // at the same split point firstLineLen.
                        final String intermAuthStr =
                            AesAuth.getHeaderAuthStage2(proxyUsername, proxyPassword, aesKey,
                                authResponse);
                        outToServer.write(intermAuthStr.getBytes());
                        outToServer.write(requestData, firstLineLen, dataLen - firstLineLen);
                        outToServer.flush();

                        // Only the first response line is checked here. The rest of the response
                        // stays in inFromServer for the server-to-client stream thread.
                        final String serverInput = Utils.readLineWithTimeoutWithNewline(inFromServer);
                        if (serverInput != null) {
                            if (LLog.ShouldLog(Level.Verbose)) {
                                LLog.V(LLog.GetLogCategory(),
                                    "Read response from proxy server:" + serverInput);
                            }

                            // A response that is not an auth-required status is passed on to the
                            // client, and forwarding continues after it.
                            if (!Utils.isResponseAuthRequired(serverInput.trim())) {
                                if (LLog.ShouldLog(Level.Info)) {
                                    LLog.I(LLog.GetLogCategory("HttpProxyForwarder"),
                                        "Starting write to client after checking for aes auth error: "
                                            + requestUrl);
                                }
                                osToClient.write(serverInput.getBytes());
                                osToClient.flush();
                                if (LLog.ShouldLog(Level.Info)) {
                                    LLog.I(LLog.GetLogCategory("HttpProxyForwarder"),
                                        "Finished write to client after checking for aes auth error: "
                                            + requestUrl);
                                }
                            } else {
                                // Auth is still required, so the client receives a raw HTML page
                                // asking the user to open the app and enter a new password. Both
                                // sides are closed afterwards.
                                if (LLog.ShouldLog(Level.Error)) {
                                    LLog.E(LLog.GetLogCategory(), "Authorization needed");
                                }
                                // Ask the user to enter the new password in the app
                                final byte[] htmlBytes =
                                    ("<!DOCTYPE html>\n" + "<html>\n" + "<head>\n" +
                                        "<title>Error</title>\n" + "<style>\n" + "body {\n" +
                                        "  font-family: Arial, sans-serif;\n" +
                                        "  text-align: center;\n" + "  margin-top: 20%;\n" +
                                        "}\n" + "h1 {\n" + "  color: #ff0000;\n" +
                                        "  font-size: 54px;\n"
                                        + "}\n" + "p {\n" + "  font-size: 40px;\n" + "}\n" +
                                        ".button {\n" +
                                        "  display: inline-block;\n" +
                                        "  padding: 10px 20px;\n" +
                                        "  background-color: #008CBA;\n" +
                                        "  color: white;\n" +
                                        "  text-decoration: none;\n" +
                                        "  border-radius: 5px;\n" + "}\n" + "</style>\n" +
                                        "</head>\n" +
                                        "<body>\n" +
                                        "<h1>Oops! Something went wrong.</h1>\n" +
                                        "<p><strong>Please open the ExampleGuard<br>" +
                                        "and enter your new password!</strong></p>\n" +
                                        "<a href=\"livigentmdm://\">" +
                                        "<button class=\"button\" style=\"font-size: 50px; padding: 25px;\">" +
                                        "Open App</button>\n" +
                                        "</a>\n" +
                                        "</body>\n" +
                                        "</html>")
                                        .getBytes();
                                osToClient.write(htmlBytes, 0, htmlBytes.length);

                                // Close sockets and exit
                                CloseTheseSockets(receivedHdr.toString(), osToClient,
                                    inFromClient,
                                    pSocket, inFromServer, outToServer, serverSocket.get());
                                return;
                            }
                        }
                    }
                } else {
                    if (LLog.ShouldLog(Level.Info)) {
                        LLog.I(LLog.GetLogCategory("HttpProxyForwarder"), "Sending normal auth to server for address "
                            + requestUrl);
                    }

                    // Basic auth path: the header is split at the blank line as in the AES path,
                    // and the Proxy-Authorization line goes there. A split index of zero or less,
                    // which an empty request produces, aborts the connection.
                    final int firstLineLen = findFirstEmptyLine(requestData);
                    if (firstLineLen <= 0) {
                        throw new Exception(
                            "Error while parsing http header. No empty line found!");
                    }

                    if (LLog.ShouldLog(Level.Verbose)) {
                        LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Sending proxy auth request for " + requestUrl +
                            ": " + new String(requestData).replace("\r\n", "\n"));
                    }
                    outToServer.write(requestData, 0, firstLineLen);

                    // The header value is kept out of the log line below.
                    final String additionalAuthHeader = getHeaderAuth(proxyUsername, proxyPassword);
                    if (LLog.ShouldLog(Level.Verbose)) {
                        LLog.V(LLog.GetLogCategory("HttpProxyForwarder"), "Sending additional auth header (" + requestUrl +
                            ") line [hidden]" +
                            " and more data of length " + (dataLen - firstLineLen));
                    }
                    outToServer.write(additionalAuthHeader.getBytes());
                    outToServer.write(requestData, firstLineLen, dataLen - firstLineLen);
                    outToServer.flush();
                }
            } else {

                if (LLog.ShouldLog(Level.Debug)) {
                    LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                        "Request to " + requestUrl + " -> url: " + serverUrl +
                            " is BYPASSED with " + bypassReason + "! " +
                            "Sending it to local proxy to be sent out. length = " + dataLen);
                }

                try {
                    if (isMms) {
                        if (LLog.ShouldLog(Level.Info)) {
                            LLog.I(LLog.GetLogCategory("HttpProxyForwarder"), "Host " + hostName + " is an mms app.");
                        }
                        // On API 22 and lower an MMS host is only logged as such. The connect
                        // below is the same as for any other bypassed host.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            LLog.I(LLog.GetLogCategory(),"Gonna try to route " + hostName +
                                    " through mms apn.");
                        }
                    }
                    if (LLog.ShouldLog(Level.Debug)) {
                        LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                            "Trying to connect bypassed to: " + hostName + " with port " + intPort);
                    }

                    final AtomicReference<String> error = new AtomicReference<>("");
                    // Bypassed traffic connects directly to the parsed host and port. The
                    // connector gets no proxy IP list.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        serverSocket.set(new Socket(hostName, intPort));
                        connectedAddress = null;
                    } else {
                        final SocketConnector.ConnectionResult connectionResult = SocketConnector.connectToFirstReachableAddress(
                            hostName,
                            intPort,
                            executorService,
                            null,
                            Boolean.FALSE);
                        if (connectionResult.getSocket() == null) {
                            throw new Exception(
                                "Failed to connect to any ip of host: " + hostName + "-> error = " +
                                    error
                            );
                        } else {
                            if (LLog.ShouldLog(Level.Debug)) {
                                LLog.D(LLog.GetLogCategory(), "Successfully connected to host (" + hostName + ")" +
                                        " with IP: " + connectionResult.getSocket().getInetAddress());
                            }
                            serverSocket.set(connectionResult.getSocket());
                            connectedAddress = connectionResult.address;
                        }
                    }
                    serverSocket.get().setSoTimeout(600000);
                    if (LLog.ShouldLog(Level.Debug)) {
                        LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                            "Connected bypassed to: " + hostName + " with port " + intPort);
                    }

                    // isConnected is checked before any stream is opened. A socket that reports
                    // not connected gets a 500 reply.
                    if (serverSocket.get().isConnected()) {

                        if (LLog.ShouldLog(Level.Debug)) {
                            LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                                "Starting streams: " + hostName + " with port " + intPort);
                        }
                        inFromServer = new BufferedInputStream(serverSocket.get().getInputStream());
                        outToServer = new BufferedOutputStream(serverSocket.get().getOutputStream());

                        if (LLog.ShouldLog(Level.Debug)) {
                            LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                                "Started streams: " + hostName + " with port " + intPort);
                        }
                        if (LLog.ShouldLog(Level.Verbose)) {
                            LLog.V(LLog.GetLogCategory("HttpProxyForwarder"),
                                "Sending bypassed request for " + requestUrl + ": " +
                                    new String(requestData, 0, dataLen).replace("\r\n", "\n"));
                        }
                        // The CONNECT header is answered locally instead of being forwarded. Only
                        // bytes after the blank line reach the target.
                        if (requestVerbStr.equalsIgnoreCase("CONNECT")) {
                            // The CONNECT header itself is not forwarded, only what follows it.
                            if (LLog.ShouldLog(Level.Debug)) {
                                LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                                    "Request is CONNECT for: " + hostName + " with port " + intPort);
                            }

                            final int firstLineLen = findFirstEmptyLine(requestData);
                            if (firstLineLen <= 0) {
                                throw new Exception(
                                    "Error while parsing http header. No empty line found!");
                            }

                            // Skips the blank line: 2 bytes for CRLF, 1 for LF. For "CONNECT h:443
                            // HTTP/1.1\r\nHost: h:443\r\n\r\n" the split index plus 2 equals the
                            // length, so nothing is sent before the tunnel starts.
                            int toMoveOver = 2;
                            if (requestData[firstLineLen] == '\n') {
                                toMoveOver = 1;
                            }

                            // The guard keeps write from being called with a zero or negative
                            // length when nothing follows the header.
                            if (firstLineLen + toMoveOver < requestData.length) {
                                if (LLog.ShouldLog(Level.Verbose)) {
                                    LLog.V(LLog.GetLogCategory(),
                                        "Sending rest of the https body for url " + requestUrl +
                                            " from connect message of length: " + (dataLen - firstLineLen
                                            - toMoveOver));
                                }
                                outToServer.write(requestData, firstLineLen + toMoveOver,
                                    dataLen - firstLineLen - toMoveOver);
                                outToServer.flush();
                            } else {
                                LLog.V(LLog.GetLogCategory(),
                                    "Nothing left to send from the CONNECT request. host: " +
                                        requestUrl);
                            }

                            // The reply uses LF line ends, for example "HTTP/1.1 200 OK\n\n". The
                            // length passed to write equals resp.length() because the text is
                            // ASCII.
                            final String resp = appRequestVersion + " 200 OK\n\n";
                            if (LLog.ShouldLog(Level.Verbose)) {
                                LLog.V(LLog.GetLogCategory(),
                                    "Sending OK response back to client for https request: " +
                                        resp);
                            }
                            osToClient.write(resp.getBytes(), 0, resp.length());
                            osToClient.flush();
                        } else {
                            if (LLog.ShouldLog(Level.Debug)) {
                                LLog.D(LLog.GetLogCategory(),
                                    "Request is http for: " + hostName + " with port " + intPort
                                        + " of length "
                                        + requestData.length);
                            }

                            String dataStr = new String(requestData, 0, dataLen, "ISO-8859-1");
                            if (dataStr.indexOf("http://" + requestUrl) >= 0) {
                                dataStr =
                                    dataStr.replace("http://" + requestUrl + "/", "/");
                            }
                            if (LLog.ShouldLog(Level.Verbose)) {
                                LLog.V(LLog.GetLogCategory(),
                                    "Modifying bypassed header for: " + requestUrl +
                                        " for url " + serverUrl + ". We got:" + dataStr);
                            }
                            requestData = dataStr.getBytes("ISO-8859-1");
                            if (LLog.ShouldLog(Level.Verbose)) {
                                LLog.V(LLog.GetLogCategory("HttpProxyForwarder"),
                                    "Sending bypassed request for " + requestUrl +
                                        " MODIFIED: " + new String(dataStr).replace("\r\n",
                                        "\n"));
                            }
                            outToServer.write(requestData, 0, requestData.length);
                            outToServer.flush();
                        }
                    } else {

                        if (LLog.ShouldLog(Level.Warning)) {
                            LLog.W(LLog.GetLogCategory("HttpProxyForwarder"),
                                "Failed to send data out to local proxy server, socket not connected.");
                        }
                        // The reply has status 500, no reason phrase and LF line ends. Both sides
                        // are closed right after it is written.
                        final String errorStr = appRequestVersion
                            + " 500\nContent Type: text/plain\n\nError connecting to the server.\n";
                        osToClient.write(errorStr.getBytes(), 0, errorStr.length());
                        // Close sockets and exit

                        CloseTheseSockets(receivedHdr.toString(), osToClient, inFromClient,
                            pSocket, inFromServer, outToServer, serverSocket.get());
                        return;
                    }

                } catch (final Exception e) {
                    // Any failure on the direct path, including a failed connect, gives the client
                    // the same 500 text before both sides close.
                    if (LLog.ShouldLog(Level.Warning)) {
                        LLog.W(LLog.GetLogCategory("HttpProxyForwarder"),
                            "Failed to send data out to local proxy server: " + e.toString());
                    }
                    final String errorStr = appRequestVersion
                        + " 500\nContent Type: text/plain\n\nError connecting to the server.\n";
                    osToClient.write(errorStr.getBytes(), 0, errorStr.length());
                    // Close sockets and exit
                    CloseTheseSockets(receivedHdr.toString(), osToClient, inFromClient,
                        pSocket, inFromServer, outToServer, serverSocket.get());
                    return;
                }
            }

            if (LLog.ShouldLog(Level.Debug)) {
                LLog.D(LLog.GetLogCategory("HttpProxyForwarder"),
                    "Starting streams for: " + requestUrl + " for url " + serverUrl);
            }
            // Two tasks move the data: server to client with flag false and client to server with
            // flag true. Each gets both sockets, the connected address and this object for
            // connectionClosedCallback. run does not close these sockets after handing them over.
            this.server2clientStream = new OneWayStreamThread(inFromServer, osToClient,
                serverSocket.get(), this.pSocket, requestUrl, serverUrl, false, isBypassed,
                connectedAddress, this);
            this.client2serverStream = new OneWayStreamThread(inFromClient, outToServer,
                this.pSocket, serverSocket.get(), requestUrl, serverUrl, true, isBypassed,
                connectedAddress, this);
            this.executorService.execute(this.server2clientStream);
            this.executorService.execute(this.client2serverStream);
            // Returning here skips the close below, which runs only after an exception in the main
            // try.
            return;
        } catch (final Exception e) {
            if (LLog.ShouldLog(Level.Error)) {
                LLog.E(LLog.GetLogCategory("HttpProxyForwarder"), "Http proxy thread failed with error: ", e);
            }
        }

        // Closes whatever streams and sockets were opened before the exception, passing null for
        // those never created.
        CloseTheseSockets(receivedHdr.toString(), osToClient, inFromClient, this.pSocket,
            inFromServer, outToServer, serverSocket.get());
    }

}
