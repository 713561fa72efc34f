package com.pelmerio.mdm.backoffice;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.util.concurrent.Callable;

/**
 * Runs one of several tasks, selected by field1, on the object held in field2.
 */
public final class UtilsCallable implements Callable {
    public final int field1;
    public final Object field2;

    public UtilsCallable(int i, Object obj) {
        field1 = i;
        field2 = obj;
    }

    @Override
    public final Object call() {
        // field1 picks the task and fixes the type field2 must have. A wrong type throws
        // ClassCastException.
        switch (field1) {
            case 0:
                BufferedReader reader = (BufferedReader) field2;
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
                // Any field1 other than 0 lands here, including 5 used by Utils. The CR or LF
                // that ends the line is kept. End of stream returns what was read so far, possibly
                // "".
                BufferedInputStream reader2 = (BufferedInputStream) field2;
                String result2 = null;
                int c;
                try {
                    result2 = "";
                    do {
                        c = reader2.read();
                        if (c < 0) {
                            break;
                        }
                        result2 += (char) c;
                    } while ((c != 10) && (c != 13));
                    LLog.V(LLog.GetLogCategory(), "Read line on buffered 2 reader: " + result2);
                } catch (Exception e) {
                    LLog.E(LLog.GetLogCategory(), "Failed to read line: " + e.toString());
                    e.printStackTrace();
                    result2 = null;
                }
                return result2;
        }
    }
}
