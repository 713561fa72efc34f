package com.pelmerio.mdm.backoffice;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.util.concurrent.Callable;

/**
 * Runs one of several tasks, selected by task, on the object held in source.
 */
public final class UtilsCallable implements Callable {
    public final int task;
    public final Object source;

    public UtilsCallable(int task, Object source) {
        this.task = task;
        this.source = source;
    }

    @Override
    public final Object call() {
        // task picks the work and fixes the type source must have. A wrong type throws
        // ClassCastException.
        switch (task) {
            case 0:
                BufferedReader reader = (BufferedReader) source;
                String result = null;
                try {
                    // Read errors are logged and give null. Null is also returned at end of
                    // stream.
                    result = reader.readLine();
                    LLog.D(LLog.GetLogCategory(), "Read line on buffered reader: " + result);
                } catch (Exception e) {
                    LLog.E(LLog.GetLogCategory(), "Failed to read line: " + e.toString());
                }
                return result;
            default:
                // Any task other than 0 lands here, including 5 used by Utils. The CR or LF
                // that ends the line is kept. End of stream returns what was read so far, possibly
                // "".
                BufferedInputStream stream = (BufferedInputStream) source;
                String line = null;
                int c;
                try {
                    line = "";
                    do {
                        c = stream.read();
                        if (c < 0) {
                            break;
                        }
                        line += (char) c;
                    } while ((c != 10) && (c != 13));
                    LLog.V(LLog.GetLogCategory(), "Read line on buffered 2 reader: " + line);
                } catch (Exception e) {
                    LLog.E(LLog.GetLogCategory(), "Failed to read line: " + e.toString());
                    e.printStackTrace();
                    line = null;
                }
                return line;
        }
    }
}
