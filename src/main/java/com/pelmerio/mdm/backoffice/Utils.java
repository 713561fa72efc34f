/*
 * Helpers for talking to an HTTP proxy. Regexes classify status lines, an address and port become
 * a CONNECT target, and lines are read under a 30-second limit by running a UtilsCallable on a
 * single-thread executor. The nested AesAuth reads a proxy reply header byte by byte, copies every
 * byte it reads into a caller's buffer, and reduces the reply to one result string: the
 * authentication vector, "1" for success, or "0". That vector is then the input to
 * getHeaderAuthStage2, which encrypts the login and password with AES to build extra request
 * header lines.
 */
package com.pelmerio.mdm.backoffice;

import android.util.Base64;

import com.google.common.util.concurrent.SimpleTimeLimiter;
import com.google.common.util.concurrent.TimeLimiter;

import com.pelmerio.mdm.backoffice.enums.Brand;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static members and nested types; being abstract, it cannot be instantiated directly.
 */
public abstract class Utils {

    /**
     * matches() needs the whole line, so .* covers trailing text. The code part accepts 200 to 208
     * and 300 to 308: "HTTP/1.1 200 Connection established" matches, but "HTTP/1.1 210 X" does
     * not. The .? allows one character between HTTP and 1.
     */
    public static final Pattern authOkRegex = Pattern.compile("HTTP.?1\\.[0-1]\\s[2-3]0[0-8].*");
    /**
     * Matches a whole status line with code 407, such as "HTTP/1.0 407 Proxy Authentication
     * Required".
     */
    public static final Pattern authRequiredRegex = Pattern.compile("HTTP.?1\\.[0-1]\\s407.*");
    private static final Pattern statusCodeRegex = Pattern.compile("HTTP.?1\\.\\d\\s(\\d+)\\s.*");

    public static String getFunctionMode(int id) {
        try {
            // Maps 0, 1 and 2 to their mode labels. Any other id goes to invalidIdError, and
            // sneakyThrow rethrows its checked exception without declaring it.
            return id != 0 ? id != 1 ? id != 2 ? invalidIdError(id) : "LG Gate" : "Knox" : "Owner";
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Always throws, listing the ids that are valid
    private static String invalidIdError(int id) throws Exception {
        Brand[] values = Brand.values();
        Collection<Integer> destination = new ArrayList<>(values.length);
        for (Brand it : values) {
            destination.add(it.id);
        }
        throw new Exception("Invalid id `" + id + "`, available ids are " + destination);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static String getHTTPConnectHostFromIP(InetAddress destAddr, int destPort) {
        String hostPort;
        if (destAddr instanceof Inet6Address) {
            // InetAddress.toString() yields "hostname/literal", and the hostname part may be
            // empty, so index 1 is the address literal. The replaces drop any brackets already
            // present, so they are not doubled.
            String localHost = destAddr.toString().split("/")[1];
            hostPort = "[" + localHost.replace("]", "").replace("[", "") + "]:" + destPort;
        } else {
            hostPort = destAddr.getHostAddress() + ":" + destPort;
        }
        return hostPort;
    }

    /**
     * A failure in matching, such as a null result, is logged and reported as false rather than
     * thrown.
     */
    public static boolean isResponseAuthRequired(String result) {
        try {
            Matcher authRequiredMatcher = authRequiredRegex.matcher(result);
            return authRequiredMatcher.matches();
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to match response for authentication: " + e.toString());
        }
        return false;
    }

    /**
     * Errors are handled as in isResponseAuthRequired: they are logged and give false.
     */
    public static boolean isResponseSuccessful(String result) {
        try {
            Matcher okMatcher = authOkRegex.matcher(result);
            return okMatcher.matches();
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to match response: " + e.toString());
        }
        return false;
    }

    /**
     * Blocks for at most 30 seconds. A timeout, an interruption or a read error is logged and
     * gives null, as does end of stream from readLine. Each call creates and shuts down its own
     * executor.
     */
    public static String readLineWithTimeout(BufferedReader reader) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        TimeLimiter limiter = SimpleTimeLimiter.create(executor);
        String result = null;

        try {
            // Task 0 makes UtilsCallable call readLine, so the returned line has no terminator.
            result = (String) limiter.callWithTimeout(new UtilsCallable(0, reader), 30L, TimeUnit.SECONDS);
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to call read line on buffered reader with timeout. Error = " + e.toString());
        } finally {
            // This also runs on timeout: it interrupts the worker thread and releases the executor
            // created for this call.
            executor.shutdownNow();
        }

        if (result != null) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Follows the same timing and null-on-failure rules as readLineWithTimeout, but reads raw
     * bytes from a BufferedInputStream.
     */
    public static String readLineWithTimeoutWithNewline(BufferedInputStream reader) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        TimeLimiter limiter = SimpleTimeLimiter.create(executor);
        String result = null;
        try {
            // Task 5 reaches the default branch of UtilsCallable, which keeps the CR or LF that
            // ends the line. At end of stream it yields the bytes read so far.
            result = (String) limiter.callWithTimeout(new UtilsCallable(5, reader), 30L, TimeUnit.SECONDS);
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to call read line on buffered reader with timeout. Error = " + e.toString());
        } finally {
            executor.shutdownNow();
        }

        if (result != null) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Used in two steps: GetIvResponse gets the vector from the proxy's reply, then
     * getHeaderAuthStage2 turns that vector and the credentials into header lines.
     */
    public abstract static class AesAuth {

        /**
         * Group 2 is everything after the colon, including any leading space, which the caller
         * trims.
         */
        public static final Pattern iv_pattern = Pattern.compile("(X-Livigent-MAuthIV:)(.*)");
        /**
         * Group 2 is the value after optional spaces, and it goes to Integer.parseInt as is.
         */
        public static final Pattern content_length_pattern = Pattern.compile("(Content-Length:)\\s*(.*)");

        /**
         * Returns the vector for a 407 reply that carries the vector header. Returns "1" for a 2xx
         * or 3xx status, after copying up to Content-Length body bytes into out. Returns "0"
         * otherwise, including for a 407 without the vector. Any exception stops reading and
         * returns auth_vector as it stood, which may already hold a vector.
         */
        public static String GetIvResponse(InputStream in, ByteArrayOutputStream out) {
            // "0" is the result meaning no usable reply.
            String auth_vector = "0";
            int count = 0;
            boolean done_reading_header = false;
            boolean isResponseSuccessAndHeaderRead = false;
            boolean isAuthRequiredAndHeaderRead = false;
            boolean findHeader = true;
            boolean wantsAesProxyAuth = false;
            boolean needToFetchServerResponse = false;
            int contentLen = 0;
            try {
                while (findHeader) { // We are looking for the header
                    String response = null;
                    StringBuilder line = new StringBuilder();
                    int ch = 0;
                    int previousCh = 0;
                    // Reads up to and including CRLF, or until the stream ends
                    while (ch != -1 && (!(previousCh == 13 && ch == 10))) {
                        previousCh = ch;
                        ch = in.read();
                        // At end of stream ch is -1 and its char cast is appended too, so an
                        // exhausted stream gives a one-character line. The length > 1 test below
                        // relies on this.
                        line.append((char) ch);
                        if (ch >= 0) {
                            // Only real bytes are written to out; the end-of-stream value is not.
                            out.write(new byte[]{(byte) ch}, 0, 1);
                        }
                    }
                    response = line.toString();

                    if (response == null) {
                        findHeader = false;
                    } else { // A line was read
                        count++;
                        // Only every hundredth line is logged.
                        if (count % 100 == 0)
                            LLog.V(LLog.GetLogCategory(), "Aes vector: response:" + response);
                        // A line with no CRLF means the stream ended. If no header line had been
                        // handled yet, a last line with content is treated as success; a stream
                        // that ended before any byte (the line holds only the end mark) is no reply.
                        if (response.indexOf("\r\n") < 0) { // No line terminator: the stream ended
                            if (!done_reading_header && response.length() > 1) {
                                isResponseSuccessAndHeaderRead = true;
                            }
                            // Even at end of stream, a 407 seen earlier still counts as needing
                            // the server response.
                            needToFetchServerResponse = isAuthRequiredAndHeaderRead;
                            LLog.D(LLog.GetLogCategory(), "Finished reading header on line:" + response);
                            break;
                        } else { // A complete line
                            response = response.trim();
                            if (response.length() == 0) { // We found the end of headers here
                                LLog.D(LLog.GetLogCategory(), "Header finished, gonna exit with what we have.");
                                done_reading_header = true;
                                needToFetchServerResponse = isAuthRequiredAndHeaderRead;
                                break;
                            } else { // A non-empty header line
                                Matcher m0 = iv_pattern.matcher(response);
                                if (m0.matches()) { // Header carrying the auth vector
                                    // trim drops the space that usually follows the colon.
                                    auth_vector = m0.group(2).trim();
                                    wantsAesProxyAuth = true;
                                    LLog.D(LLog.GetLogCategory(), "Authentication required, found IV:" + auth_vector);
                                    // If the 407 status line came first, this vector completes
                                    // what is needed and the rest of the header is left unread.
                                    if (isAuthRequiredAndHeaderRead) {
                                        LLog.D(LLog.GetLogCategory(), "Authentication required, no need to read entire response, we have what we need.");
                                        needToFetchServerResponse = isAuthRequiredAndHeaderRead;
                                        break;
                                    }
                                }
                                if (Utils.isResponseAuthRequired(response)) {
                                    LLog.V(LLog.GetLogCategory(), "Aes vector: Matches auth required for response:" + response);
                                    // Covers the reverse order, where the vector header came
                                    // before the 407 line.
                                    if (wantsAesProxyAuth) {
                                        LLog.D(LLog.GetLogCategory(), "Authentication required, no need to read entire response.");
                                        needToFetchServerResponse = true;
                                        break;
                                    }
                                    isAuthRequiredAndHeaderRead = true;
                                }

                                // Checks if success status line matches.
                                if (Utils.isResponseSuccessful(response)) {
                                    LLog.V(LLog.GetLogCategory(), "Aes vector: Matches success for response:" + response);
                                    // The success flag wins later: a reply marked successful
                                    // returns "1" even if a vector was found.
                                    isResponseSuccessAndHeaderRead = true;
                                }

                                Matcher m = content_length_pattern.matcher(response);
                                if (m.matches()) {
                                    // A non-numeric value throws NumberFormatException, which is
                                    // caught below and ends the read.
                                    contentLen = Integer.parseInt(m.group(2));
                                    LLog.D(LLog.GetLogCategory(), "Found content-length of " + contentLen);
                                }
                                // Records that a non-empty header line was handled, so a stream
                                // that ends later is not taken as a bare success.
                                done_reading_header = true;

                            }
                        }
                    }
                }

                if (isResponseSuccessAndHeaderRead) {
                    // Read rest of content length
                    if (contentLen > 0) {
                        LLog.D(LLog.GetLogCategory(), "Reading rest of content-length of " + contentLen);
                        byte[] buff = new byte[1024];
                        // Reads the body in chunks of at most 1024 bytes. For example,
                        // Content-Length 2500 reads 1024, 1024, then 452, and reading stops early
                        // if a read returns no bytes.
                        int toRead = Math.min(1024, contentLen);
                        while (toRead > 0) {
                            int bytesRead = in.read(buff, 0, toRead);
                            if (bytesRead <= 0) {
                                break;
                            }
                            out.write(buff, 0, bytesRead);
                            contentLen -= bytesRead;
                            toRead = Math.min(1024, contentLen);
                        }
                    }
                    auth_vector = "1";
                } else if (needToFetchServerResponse && wantsAesProxyAuth) {
                    // Reached only when a 407 and the vector header were both seen without any
                    // success status.
                    LLog.D(LLog.GetLogCategory(), "Returning with authentication required:" + auth_vector);
                    return auth_vector;
                }
            } catch (Exception e) {
                LLog.E(LLog.GetLogCategory(), "Failed to read server response for aes authentication.", e);
            }
            // "0" here means neither success nor a 407 with a vector, or a failure before either
            // was seen.
            if (auth_vector.equals("0"))
                LLog.I(LLog.GetLogCategory(), "Server did not respond to aes auth.");
            return auth_vector;

        }

        /**
         * Encrypts "login:password" as UTF-8 with AES in CBC mode, using the raw bytes of PEM_KEY
         * as the key and the Base64-decoded auth_vector as the IV. Returns two header lines, each
         * ended by CRLF: the vector as received, and the Base64 ciphertext. AES needs a 16-byte IV
         * and a key of 16, 24 or 32 bytes; otherwise init throws, the error is printed, and the
         * key value is left empty.
         */
        public static String getHeaderAuthStage2(String login, String password, String PEM_KEY, String auth_vector) {
            String key = "";

            try {
                String personal_info = login + ":" + password;
                byte[] enc_vector = Base64.decode(auth_vector.getBytes(), Base64.DEFAULT);
                byte[] decoded_pem_key = PEM_KEY.getBytes();

                Cipher c = Cipher.getInstance("AES/CBC/PKCS7Padding");
                SecretKeySpec k = new SecretKeySpec(decoded_pem_key, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(enc_vector);

                c.init(Cipher.ENCRYPT_MODE, k, ivSpec);

                byte[] encrypted = c.doFinal(personal_info.getBytes("UTF-8"));
                // Base64.DEFAULT ends its output with a line break, which trim removes before the
                // CRLF is added.
                key = Base64.encodeToString(encrypted, Base64.DEFAULT).trim();


            } catch (Exception e) {
                e.printStackTrace();
            }

            return "X-Pelmerio-MAuthIV:" + auth_vector + " \r\n" + "X-Pelmerio-MAuthKey:" + key + "\r\n";
        }

    }
}
