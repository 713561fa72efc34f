/*
 * Sends one request over a new socket to the AATP server and fills the result object it was given
 * from the reply. It parses the status line into the response number and text, then scans the
 * header lines for category matches. The result passed to the constructor is changed in place and
 * returned, and try-with-resources closes the socket on return or exception.
 */
package com.pelmerio.mdm.db.daos;

import com.pelmerio.mdm.backoffice.AatpClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;

/**
 * Sends one image analysis request to the AATP server and reads its status line and headers into the result.
 */
public final class AatpRequestCallable implements Callable<AatpClient.AatpResult> {
    private final AatpClient.AatpRequest request;
    private final AatpClient.AatpResult result;

    public AatpRequestCallable(AatpClient.AatpRequest request, AatpClient.AatpResult result) {
        this.request = request;
        this.result = result;
    }

    @Override
    public AatpClient.AatpResult call() throws Exception {
        try (Socket socket = new Socket(AatpClient.aatpServerAddress, AatpClient.aatpServerPort)) {
            // A 60-second read timeout makes a stalled server end call with SocketTimeoutException
            // instead of blocking the thread.
            socket.setSoTimeout(60_000);
            OutputStream out = socket.getOutputStream();
            out.write(request.serialize());
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line = in.readLine();
            // A connection that closes before any status line yields null, not the result, and
            // leaves its fields unset.
            if (line == null) return null;
            Matcher first = AatpClient.regexResponseFirstLine.matcher(line);
            if (first.matches()) {
                result.responseNumber = Integer.parseInt(first.group(1));
                result.responseText = first.group(2);
            }
            // Headers end at the first empty line or at end of stream. Each matching header with a
            // second group replaces responseCategoryMatches, so only the last one's map is kept;
            // within a header a repeated category key keeps its last value.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                Matcher header = AatpClient.regexResponseHeaderLine.matcher(line);
                if (!header.matches() || header.group(2) == null) continue;
                HashMap<Integer, Integer> matches = new HashMap<>();
                Matcher category = AatpClient.regexResponseCategory.matcher(header.group(3));
                while (category.find()) {
                    matches.put(Integer.parseInt(category.group(1)), Integer.parseInt(category.group(2)));
                }
                result.responseCategoryMatches = matches;
            }
            return result;
        }
    }
}
