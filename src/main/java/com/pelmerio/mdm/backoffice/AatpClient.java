/*
 * Sends an image analysis request off the calling thread and waits a bounded time for its result.
 * getAatpResult hands an AatpRequest and a preset AatpResult to AatpRequestCallable on a new
 * single-thread executor, then blocks for up to 60 seconds. AatpRequest.serialize writes the
 * request as CRLF header lines, a Length line, a blank line, then the image wrapped in an HTTP
 * response. The regex constants match a numeric status line, header lines and number:number
 * category pairs.
 */
package com.pelmerio.mdm.backoffice;

import com.pelmerio.mdm.db.daos.AatpRequestCallable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import com.google.common.primitives.Bytes;

public abstract class AatpClient {
    public static String aatpServerAddress;
    public static int aatpServerPort;

    /**
     * Matches a line such as "200 OK": group 1 is the number, group 2 the text after the
     * whitespace.
     */
    public static final Pattern regexResponseFirstLine = Pattern.compile("(\\d+)\\s+(.+)");
    /**
     * For "Result: Categories 12:80", group 1 is Result, group 2 Categories and group 3 12:80;
     * without the Categories word, group 2 is null and group 3 holds the whole value.
     */
    public static final Pattern regexResponseHeaderLine = Pattern.compile("(\\w+):\\s*(Categories)?\\s*(.+)");
    /**
     * Matches one pair such as 12:80, giving groups 12 and 80.
     */
    public static final Pattern regexResponseCategory = Pattern.compile("(\\d+):(\\d+)");

    /**
     * Returns null on timeout, interruption or any exception thrown inside the callable, because
     * future.get raises TimeoutException or ExecutionException and the catch below swallows them;
     * each call gets its own executor and thread.
     */
    public static AatpResult getAatpResult(AatpRequest request) {
        ExecutorService es = Executors.newSingleThreadExecutor();
        AatpResult aatpResult = null;

        try {
            // The callable receives this object with responseNumber -1 and no category map, so
            // fields it leaves unset keep those values if it returns this object.
            AatpResult result = new AatpResult();
            result.responseCategoryMatches = null;
            result.responseNumber = -1;

            Future<AatpResult> future = es.submit(new AatpRequestCallable(request, result));
            aatpResult = future.get(60, TimeUnit.SECONDS);

            if(aatpResult == null)
                LLog.D(LLog.GetLogCategory(), "Got null result from aatp request. This was a timeout!");
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to get result from thread for analyzing image " + request.path, e);
        }

        try {
            // shutdownNow() ends the idle thread; a request still blocked after a timeout ends at
            // the socket's read timeout.
            es.shutdownNow();
        } catch (Exception e) {
            LLog.E(LLog.GetLogCategory(), "Failed to shutdown thread for analyzing image " + request.path, e);
        }

        return aatpResult;
    }

    /**
     * Uses Locale.US so day and month names are in English whatever the device locale; a new
     * formatter is built on each call, so no SimpleDateFormat instance is shared between threads.
     */
    private static String httpDate() {
        SimpleDateFormat fmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return fmt.format(Calendar.getInstance().getTime());
    }

    /**
     * Option fields start at -1 or the empty string, and serialize omits any field still at that
     * value, so only the options a caller set are sent.
     */
    public static final class AatpRequest {
        public int version;
        public String process;

        public int IMGIRThreshold = -1;
        public int IMGSRThreshold = -1;
        public String IMGIRColor = "";
        public String IMGSRColor = "";

        public int IMGFaceEnabled = -1;
        public int IMGFaceSRThreshold = -1;
        public int IMGFaceIRThreshold = -1;
        public String IMGFaceSRColor = "";
        public String IMGFaceIRColor = "";

        public int IMGMaleEnabled = -1;
        public int IMGFemaleEnabled = -1;
        public int IMGPornEnabled = -1;
        public int IMGHumanEnabled = -1;
        public int IMGLingerieEnabled = -1;

        public String path;
        public byte[] body;


        /**
         * Version and Process lines are always written, then the set options in fixed order.
         */
        public final byte[] serialize() {
            StringBuilder sb = new StringBuilder();

            sb.append("Version: ").append(version).append("\r\n");
            sb.append("Process: ").append(process).append("\r\n");

            if(IMGIRThreshold >= 0)
                sb.append("IMGIRThreshold: ").append(IMGIRThreshold).append("\r\n");

            if(IMGSRThreshold >= 0)
                sb.append("IMGSRThreshold: ").append(IMGSRThreshold).append("\r\n");

            // The color fields must not be null, or equalsIgnoreCase throws NullPointerException.
            if(!IMGIRColor.equalsIgnoreCase(""))
                sb.append("IMGIRColor: ").append(IMGIRColor).append("\r\n");

            if(!IMGSRColor.equalsIgnoreCase(""))
                sb.append("IMGSRColor: ").append(IMGSRColor).append("\r\n");

            if(IMGFaceEnabled >= 0)
                sb.append("IMGFaceEnabled: ").append(IMGFaceEnabled).append("\r\n");

            if(IMGFaceSRThreshold >= 0)
                sb.append("IMGFaceSRThreshold: ").append(IMGFaceSRThreshold).append("\r\n");

            if(IMGFaceIRThreshold >= 0)
                sb.append("IMGFaceIRThreshold: ").append(IMGFaceIRThreshold).append("\r\n");

            if(!IMGFaceSRColor.equalsIgnoreCase(""))
                sb.append("IMGFaceSRColor: ").append(IMGFaceSRColor).append("\r\n");

            if(!IMGFaceIRColor.equalsIgnoreCase(""))
                sb.append("IMGFaceIRColor: ").append(IMGFaceIRColor).append("\r\n");

            if(IMGMaleEnabled >= 0)
                sb.append("IMGMaleEnabled: ").append(IMGMaleEnabled).append("\r\n");

            if(IMGFemaleEnabled >= 0)
                sb.append("IMGFemaleEnabled: ").append(IMGFemaleEnabled).append("\r\n");

            if(IMGPornEnabled >= 0)
                sb.append("IMGPornEnabled: ").append(IMGPornEnabled).append("\r\n");

            if(IMGHumanEnabled >= 0)
                sb.append("IMGHumanEnabled: ").append(IMGHumanEnabled).append("\r\n");

            if(IMGLingerieEnabled >= 0)
                sb.append("IMGLingerieEnabled: ").append(IMGLingerieEnabled).append("\r\n");

            // A null or empty body takes the else branch and sends "Length: 0" with no HTTP part.
            if(body != null && body.length > 0) {
                // The image is wrapped in an HTTP response header, then prefixed with its total length
                String strPart = new StringBuilder().append("HTTP/1.1 200 OK\r\n")
                        .append("Content-Type: image/jpeg\r\n")
                        .append("Connection: keep-alive\r\n")
                        .append("Date: ")
                        .append(httpDate())
                        .append("\r\n")
                        .append("Content-Length: ").append(body.length)
                        .append("\r\n\r\n").toString();

                // Length counts the HTTP header bytes plus the body, while Content-Length counts
                // the body alone: a 5000-byte image under a 150-byte header gives Content-Length
                // 5000 and Length 5150.
                byte[] bodyWithHeader = Bytes.concat(strPart.getBytes(), body);
                return Bytes.concat(sb.append("Length: ").append(bodyWithHeader.length).append("\r\n\r\n").toString().getBytes(), bodyWithHeader);
            }
            else {
                sb.append("Length: 0\r\n\r\n");
            }

            return sb.toString().getBytes();
        }
    }

    /**
     * responseCategoryMatches is a raw HashMap, so its key and value types are not checked at
     * compile time.
     */
    public static final class AatpResult {
        public int responseNumber;
        public HashMap responseCategoryMatches;
        public String responseText;
    }

}
