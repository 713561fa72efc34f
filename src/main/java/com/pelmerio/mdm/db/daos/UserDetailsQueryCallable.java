/*
 * Reads every row of a prepared Room query into a list of UserDetailsEntity, each built from the
 * account_type, username and password columns. Both values of $r8$classId run identical code, so
 * the id only picks which copy runs. The query runs against the database held in the owner's names
 * field, and the statement is released in finalize rather than after each call.
 */
package com.pelmerio.mdm.db.daos;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;

import com.pelmerio.mdm.db.AppDatabase_Impl;
import com.pelmerio.mdm.db.entities.UserDetailsEntity;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import kotlin.text.CharsKt;

import okhttp3.FormBody$Builder;

import org.koin.core.time.MeasureKt;

public final class UserDetailsQueryCallable implements Callable {
    public final int $r8$classId;
    public final FormBody$Builder this$0;
    public final RoomSQLiteQuery val$_statement;

    /**
     * The id comes last in this constructor, unlike the owner-first order used by
     * UserDetailsDaoCallable.
     */
    public UserDetailsQueryCallable(FormBody$Builder dao, RoomSQLiteQuery roomSQLiteQuery, int i) {
        this.$r8$classId = i;
        this.this$0 = dao;
        this.val$_statement = roomSQLiteQuery;
    }

    @Override
    public final Object call() {
        switch (this.$r8$classId) {
            case 0: {
                Cursor cursor = CharsKt.query((AppDatabase_Impl) this.this$0.names, this.val$_statement, false);
                ArrayList<UserDetailsEntity> list;
                try {
                    // Indices are looked up by column name once before the loop, so reordering the
                    // query's columns does not change which value lands in which field.
                    int accountTypeIndex = MeasureKt.getColumnIndexOrThrow(cursor, "account_type");
                    int usernameIndex = MeasureKt.getColumnIndexOrThrow(cursor, "username");
                    int passwordIndex = MeasureKt.getColumnIndexOrThrow(cursor, "password");
                    // getCount() presizes the list. An empty result gives an empty list, never
                    // null.
                    list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        // NULL columns stay null in the entity instead of becoming 0 or an empty
                        // string.
                        Integer accountType = cursor.isNull(accountTypeIndex) ? null
                                : Integer.valueOf(cursor.getInt(accountTypeIndex));
                        String username = cursor.isNull(usernameIndex) ? null : cursor.getString(usernameIndex);
                        String password = cursor.isNull(passwordIndex) ? null : cursor.getString(passwordIndex);
                        list.add(new UserDetailsEntity(accountType, username, password));
                    }
                } finally {
                    // Closes the cursor even when a lookup or read throws, so the exception
                    // reaches the caller without leaving the cursor open.
                    cursor.close();
                }
                return list;
            }
            default: {
                Cursor cursor = CharsKt.query((AppDatabase_Impl) this.this$0.names, this.val$_statement, false);
                ArrayList<UserDetailsEntity> list;
                try {
                    int accountTypeIndex = MeasureKt.getColumnIndexOrThrow(cursor, "account_type");
                    int usernameIndex = MeasureKt.getColumnIndexOrThrow(cursor, "username");
                    int passwordIndex = MeasureKt.getColumnIndexOrThrow(cursor, "password");
                    list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        Integer accountType = cursor.isNull(accountTypeIndex) ? null
                                : Integer.valueOf(cursor.getInt(accountTypeIndex));
                        String username = cursor.isNull(usernameIndex) ? null : cursor.getString(usernameIndex);
                        String password = cursor.isNull(passwordIndex) ? null : cursor.getString(passwordIndex);
                        list.add(new UserDetailsEntity(accountType, username, password));
                    }
                } finally {
                    cursor.close();
                }
                return list;
            }
        }
    }

    /**
     * Releases the statement once the callable is garbage-collected. Both branches pick the same
     * field, so the id does not change the outcome.
     */
    @Override
    public final void finalize() {
        Object obj;
        switch (this.$r8$classId) {
            case 0:
                obj = this.val$_statement;
                break;
            default:
                obj = this.val$_statement;
                break;
        }
        ((RoomSQLiteQuery) obj).release();
    }
}
