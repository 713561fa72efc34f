/*
 * Reads cloud message data through a Room query chosen by variant, using the database held in the
 * host's mContext. Variant 0 maps each row to a CloudReceivedMessage, variant 1 returns the first
 * column of the first row as an Integer, and any other value returns every row's first column as a
 * list of strings. Each branch closes its cursor in finally. Variants 0 and 1 leave the bound
 * query to finalize, so call can run more than once; the default branch releases it right after
 * reading.
 */
package com.pelmerio.mdm.db.daos;

import android.database.Cursor;

import androidx.appcompat.widget.TooltipPopup;
import androidx.room.RoomSQLiteQuery;

import com.pelmerio.mdm.db.AppDatabase_Impl;
import com.pelmerio.mdm.db.entities.CloudReceivedMessage;

import j$.time.Instant;
import j$.time.LocalDateTime;
import j$.time.ZoneId;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import kotlin.text.CharsKt;

public final class CloudMessagesReadQuery implements Callable {
    // Selects which of the merged queries this instance runs.
    public final int variant;
    public final TooltipPopup host;
    public final RoomSQLiteQuery statement;

    public CloudMessagesReadQuery(TooltipPopup tooltipPopup, RoomSQLiteQuery roomSQLiteQuery, int i) {
        this.variant = i;
        this.host = tooltipPopup;
        this.statement = roomSQLiteQuery;
    }

    /**
     * Releases the bound query at garbage collection for variants 0 and 1; other variants release
     * it inside call and only defer to Object.finalize here.
     */
    @Override
    public void finalize() throws Throwable {
        switch (this.variant) {
            case 0:
                this.statement.release();
                return;
            case 1:
                this.statement.release();
                return;
            default:
                super.finalize();
                return;
        }
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        LocalDateTime localDateTime;
        TooltipPopup tooltipPopup = this.host;
        switch (this.variant) {
            case 0:
                AppDatabase_Impl appDatabase_Impl = (AppDatabase_Impl) tooltipPopup.mContext;
                RoomSQLiteQuery roomSQLiteQuery = this.statement;
                Cursor query = CharsKt.query(appDatabase_Impl, roomSQLiteQuery, false);
                try {
                    ArrayList arrayList = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        // Columns 0 to 2 are optional text, passed on as null when the column is
                        // NULL.
                        String string = query.isNull(0) ? null : query.getString(0);
                        String string2 = query.isNull(1) ? null : query.getString(1);
                        String string3 = query.isNull(2) ? null : query.getString(2);
                        // Column 3 holds epoch milliseconds; e.g. 60000 becomes the local
                        // date-time one minute after the epoch, in the device's default zone at
                        // read time.
                        Long valueOf = query.isNull(3) ? null : Long.valueOf(query.getLong(3));
                        if (valueOf != null) {
                            localDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(valueOf.longValue()), ZoneId.systemDefault());
                        } else {
                            localDateTime = null;
                        }
                        // A NULL timestamp throws IllegalStateException and aborts the whole read,
                        // discarding rows already mapped; the cursor is still closed.
                        if (localDateTime != null) {
                            // Columns 4 and 6 are read as plain ints, with column 6 nonzero
                            // meaning true; column 5 gives null for NULL, false for 0 and true for
                            // any other value.
                            arrayList.add(new CloudReceivedMessage(string, string2, string3, localDateTime, query.getInt(4), query.isNull(5) ? null : Boolean.valueOf(query.getInt(5) != 0), query.getInt(6) != 0));
                        } else {
                            throw new IllegalStateException("Expected non-null java.time.LocalDateTime, but it was null.");
                        }
                    }
                    return arrayList;
                } finally {
                    query.close();
                }
            case 1:
                AppDatabase_Impl appDatabase_Impl2 = (AppDatabase_Impl) tooltipPopup.mContext;
                Cursor query2 = CharsKt.query(appDatabase_Impl2, this.statement, false);
                try {
                    // An empty result yields 0 instead of throwing.
                    return Integer.valueOf(query2.moveToFirst() ? query2.getInt(0) : 0);
                } finally {
                    query2.close();
                }
            default:
                AppDatabase_Impl appDatabase_Impl3 = (AppDatabase_Impl) tooltipPopup.mContext;
                RoomSQLiteQuery roomSQLiteQuery2 = this.statement;
                Cursor query3 = CharsKt.query(appDatabase_Impl3, roomSQLiteQuery2, false);
                try {
                    ArrayList arrayList2 = new ArrayList(query3.getCount());
                    while (query3.moveToNext()) {
                        arrayList2.add(query3.isNull(0) ? null : query3.getString(0));
                    }
                    return arrayList2;
                } finally {
                    query3.close();
                    // Released after the cursor is closed, so this instance's query cannot be run
                    // again.
                    roomSQLiteQuery2.release();
                }
        }
    }
}
