/*
 * Reads update-history rows into UpdatesHistoryEntity objects from the database held in the
 * SharingConfig's upstream field. Unlike the other readers it looks columns up by name
 * (updatetype, updatetime, updatereason, updatestatus, id), so the query must select all five or
 * getColumnIndexOrThrow throws before any row is read. Variant 0 maps every row into a list, and
 * any other variant maps only the first row and returns null for an empty result. The cursor is
 * closed in finally, and the bound query is released only in finalize, so call can be repeated.
 */
package com.pelmerio.mdm.db.daos;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import com.pelmerio.mdm.db.AppDatabase_Impl;
import com.pelmerio.mdm.db.entities.UpdatesHistoryEntity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import kotlin.text.CharsKt;

import kotlinx.coroutines.flow.SharingConfig;

import org.koin.core.time.MeasureKt;

public final class UpdatesHistoryReadQuery implements Callable {
    // Selects which of the merged queries this instance runs.
    public final int variant;
    public final SharingConfig config;
    public final RoomSQLiteQuery statement;

    public UpdatesHistoryReadQuery(SharingConfig sharingConfig, RoomSQLiteQuery roomSQLiteQuery, int i) {
        this.variant = i;
        this.config = sharingConfig;
        this.statement = roomSQLiteQuery;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        Object obj;
        boolean z;
        switch (this.variant) {
            case 0:
                Cursor query = CharsKt.query((AppDatabase_Impl) this.config.upstream, this.statement, false);
                try {
                    // Indexes are resolved once before reading rows, so the column order in the
                    // SELECT does not matter.
                    int columnIndexOrThrow = MeasureKt.getColumnIndexOrThrow(query, "updatetype");
                    int columnIndexOrThrow2 = MeasureKt.getColumnIndexOrThrow(query, "updatetime");
                    int columnIndexOrThrow3 = MeasureKt.getColumnIndexOrThrow(query, "updatereason");
                    int columnIndexOrThrow4 = MeasureKt.getColumnIndexOrThrow(query, "updatestatus");
                    int columnIndexOrThrow5 = MeasureKt.getColumnIndexOrThrow(query, "id");
                    ArrayList arrayList = new ArrayList(query.getCount());
                    while (query.moveToNext()) {
                        // The three text columns become null when NULL.
                        String string = query.isNull(columnIndexOrThrow) ? null : query.getString(columnIndexOrThrow);
                        String string2 = query.isNull(columnIndexOrThrow2) ? null : query.getString(columnIndexOrThrow2);
                        String string3 = query.isNull(columnIndexOrThrow3) ? null : query.getString(columnIndexOrThrow3);
                        // updatestatus is read as an int: 0 gives false and any other value gives
                        // true.
                        if (query.getInt(columnIndexOrThrow4) != 0) {
                            z = true;
                        } else {
                            z = false;
                        }
                        // The constructor takes the status first, then type, time and reason, an
                        // order that differs from the column lookups above.
                        UpdatesHistoryEntity updatesHistoryEntity = new UpdatesHistoryEntity(z, string, string2, string3);
                        // id is not a constructor argument, so it is set after construction.
                        updatesHistoryEntity.setId(query.getInt(columnIndexOrThrow5));
                        arrayList.add(updatesHistoryEntity);
                    }
                    return arrayList;
                } finally {
                    query.close();
                }
            default:
                Cursor query2 = CharsKt.query((AppDatabase_Impl) this.config.upstream, this.statement, false);
                try {
                    int columnIndexOrThrow6 = MeasureKt.getColumnIndexOrThrow(query2, "updatetype");
                    int columnIndexOrThrow7 = MeasureKt.getColumnIndexOrThrow(query2, "updatetime");
                    int columnIndexOrThrow8 = MeasureKt.getColumnIndexOrThrow(query2, "updatereason");
                    int columnIndexOrThrow9 = MeasureKt.getColumnIndexOrThrow(query2, "updatestatus");
                    int columnIndexOrThrow10 = MeasureKt.getColumnIndexOrThrow(query2, "id");
                    // Rows after the first are ignored; e.g. a three-row result yields only the
                    // entity for the first row.
                    if (query2.moveToFirst()) {
                        String string4 = query2.isNull(columnIndexOrThrow6) ? null : query2.getString(columnIndexOrThrow6);
                        String string5 = query2.isNull(columnIndexOrThrow7) ? null : query2.getString(columnIndexOrThrow7);
                        String string6 = query2.isNull(columnIndexOrThrow8) ? null : query2.getString(columnIndexOrThrow8);
                        if (query2.getInt(columnIndexOrThrow9) != 0) {
                            z = true;
                        } else {
                            z = false;
                        }
                        UpdatesHistoryEntity updatesHistoryEntity2 = new UpdatesHistoryEntity(z, string4, string5, string6);
                        updatesHistoryEntity2.setId(query2.getInt(columnIndexOrThrow10));
                        obj = updatesHistoryEntity2;
                    } else {
                        // An empty result returns null, so callers of this variant must handle a
                        // missing entity.
                        obj = null;
                    }
                    return obj;
                } finally {
                    query2.close();
                }
        }
    }

    @Override
    public final void finalize() {
        // Runs at garbage collection, so the query stays usable for every call made before then.
        this.statement.release();
    }
}
