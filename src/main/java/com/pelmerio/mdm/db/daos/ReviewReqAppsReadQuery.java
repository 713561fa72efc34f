/*
 * Runs one of two read queries, chosen by variant, against the database held in the Koin object's
 * scopeRegistry field. Variant 0 reports whether the first column of the first row is nonzero,
 * giving false when the result is empty. Any other variant returns every row's first column as a
 * list of strings, with NULL kept as null. Both branches close the cursor on success and on
 * failure. The bound query is released only in finalize, so the same instance can run call more
 * than once.
 */
package com.pelmerio.mdm.db.daos;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import com.pelmerio.mdm.db.AppDatabase_Impl;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import kotlin.text.CharsKt;

import org.koin.core.Koin;

public final class ReviewReqAppsReadQuery implements Callable {
    // Selects which of the merged queries this instance runs.
    public final int variant;
    public final Koin koin;
    public final RoomSQLiteQuery statement;

    public ReviewReqAppsReadQuery(Koin koin, RoomSQLiteQuery roomSQLiteQuery, int i) {
        this.variant = i;
        this.koin = koin;
        this.statement = roomSQLiteQuery;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        boolean z;
        switch (this.variant) {
            case 0:
                AppDatabase_Impl appDatabase_Impl = (AppDatabase_Impl) this.koin.scopeRegistry;
                Cursor query = CharsKt.query(appDatabase_Impl, this.statement, false);
                try {
                    if (query.moveToFirst()) {
                        z = query.getInt(0) != 0;
                    } else {
                        z = false;
                    }
                    // Closed here before returning and again in the catch before rethrowing, so
                    // the cursor is closed on both paths.
                    query.close();
                    return Boolean.valueOf(z);
                } catch (Throwable th) {
                    query.close();
                    throw th;
                }
            default:
                Cursor query2 = CharsKt.query((AppDatabase_Impl) this.koin.scopeRegistry, this.statement, false);
                try {
                    ArrayList arrayList = new ArrayList(query2.getCount());
                    while (query2.moveToNext()) {
                        arrayList.add(query2.isNull(0) ? null : query2.getString(0));
                    }
                    return arrayList;
                } finally {
                    query2.close();
                }
        }
    }

    @Override
    public final void finalize() {
        // Releases the bound query only when this object is collected, after any number of calls.
        this.statement.release();
    }
}
