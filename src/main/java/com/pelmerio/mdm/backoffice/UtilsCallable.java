package com.pelmerio.mdm.backoffice;

import androidx.appcompat.widget.TooltipPopup;
import androidx.compose.runtime.Latch;
import androidx.work.Data$Builder;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.Preference;

import com.airbnb.lottie.LottieCompositionFactory;
import com.google.firebase.crashlytics.internal.metadata.KeysMap;
import com.google.firebase.crashlytics.internal.metadata.MetaDataStore;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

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
        Object obj = null;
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
            case 1:
                Data$Builder builder = (Data$Builder) field2;

                int current_id = 0;

                WorkDatabase db = (WorkDatabase) builder.mValues;

                Long id = db.preferenceDao()
                        .getLongValue("next_alarm_manager_id");

                // A missing stored value counts as 0, so the first call returns 0 and stores 1.
                if (id != null) {
                    current_id = (int) id.longValue();
                }

                // Wraps from Integer.MAX_VALUE to 0 so ids never go negative. The value returned
                // is the one before the increment.
                int next_id = (current_id == Integer.MAX_VALUE) ? 0 : current_id + 1;
                db.preferenceDao().insertPreference(
                        new Preference("next_alarm_manager_id", (long) next_id)
                );
                return current_id;
            case 2:
                return LottieCompositionFactory.fromJsonInputStreamSync(
                        (ByteArrayInputStream) field2, (String) null);
            case 3:
                TooltipPopup popup = (TooltipPopup) field2;
                String nextUserId = null;
                boolean writeUserId = false;
                synchronized ((AtomicMarkableReference) popup.mTmpAppPos) {
                    boolean markChanged = ((AtomicMarkableReference) popup.mTmpAppPos).isMarked();
                    // The mark flags a user id not yet written. Clearing it under the lock lets
                    // only one caller take each change, and the write itself happens outside the
                    // lock.
                    if (markChanged) {
                        obj = ((AtomicMarkableReference) popup.mTmpAppPos).getReference();

                        nextUserId = (String) obj;
                        ((AtomicMarkableReference) popup.mTmpAppPos).set(obj, false);
                        writeUserId = true;
                    }
                }

                if (writeUserId) {
                    MetaDataStore metaDataStore = (MetaDataStore) popup.mContext;
                    String sessionId = (String) popup.mMessageView;

                    metaDataStore.writeUserData(sessionId, nextUserId);
                }
                return null;
            case 4:
                return writeKeysMap();
            default:
                // Any field1 outside 0 to 4 lands here, including 5 used by Utils. The CR or LF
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

    private final Object writeKeysMap() {
        Latch latch = (Latch) field2;
        ((AtomicReference) latch.awaiters).set(null);

        Map<String, String> keysToPersist = null;
        synchronized (latch) {
            // The same mark pattern as task 3. Keys are taken and the mark cleared under the lock,
            // and they are persisted outside it.
            if (((AtomicMarkableReference) latch.lock).isMarked()) {
                keysToPersist = ((KeysMap) ((AtomicMarkableReference) latch.lock).getReference()).getKeys();
                AtomicMarkableReference atomicMarkableReference = (AtomicMarkableReference) latch.lock;
                atomicMarkableReference.set((KeysMap) atomicMarkableReference.getReference(), false);
            }
        }
        if (keysToPersist != null) {
            TooltipPopup tooltipPopup = (TooltipPopup) latch.spareList;
            ((MetaDataStore) tooltipPopup.mContext).writeKeyData((String) tooltipPopup.mMessageView, keysToPersist, latch._isOpen);
        }

        return null;
    }
}
