/*
 * Runs one of three Room database jobs, chosen by $r8$classId, when call() executes: 0 inserts a
 * UserDetailsEntity, 1 reads a single SetupSettings row, and any other value inserts an
 * UpdatesHistoryEntity. The constructor stores the owning object in this$0 and the job argument in
 * val$user. call() casts both to the types its branch expects, so the id and the two objects must
 * match or a ClassCastException follows. Each insert runs inside a transaction on the database
 * held by the owner. The read closes its cursor itself, but its query object is released only from
 * finalize.
 */
package com.pelmerio.mdm.db.daos;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.work.impl.WorkLauncherImpl;

import com.pelmerio.mdm.db.AppDatabase_Impl;
import com.pelmerio.mdm.db.entities.SetupSettings;
import com.pelmerio.mdm.db.entities.UpdatesHistoryEntity;
import com.pelmerio.mdm.db.entities.UserDetailsEntity;

import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.text.CharsKt;

import kotlinx.coroutines.flow.SharingConfig;

import okhttp3.FormBody$Builder;

import org.koin.core.time.MeasureKt;

public final class UserDetailsDaoCallable implements Callable {
    /**
     * Selects the branch in both call() and finalize(): 0, 1, or any other value for the default
     * branch.
     */
    public final int $r8$classId;
    public final Object this$0;
    /**
     * The job argument: the entity to insert for id 0 and the default branch, or the prepared
     * RoomSQLiteQuery for id 1.
     */
    public final Object val$user;

    public UserDetailsDaoCallable(Object obj, int i, Object obj2) {
        this.$r8$classId = i;
        this.this$0 = obj;
        this.val$user = obj2;
    }

    @Override
    public final Object call() {
        switch (this.$r8$classId) {
            case 0: {
                // Insert the user details inside a transaction
                FormBody$Builder dao = (FormBody$Builder) this.this$0;
                RoomDatabase db = (AppDatabase_Impl) dao.names;
                // setTransactionSuccessful is reached only if insert returns normally; if insert
                // throws, the finally block still ends the transaction without marking it
                // successful, so the insert is not committed and the exception propagates to the
                // caller.
                db.beginTransaction();
                try {
                    ((AppsDao_Impl$1) dao.values).insert((UserDetailsEntity) this.val$user);
                    db.setTransactionSuccessful();
                } finally {
                    db.internalEndTransaction();
                }
                // An insert has no result, so Unit.INSTANCE is returned as the completion value.
                return Unit.INSTANCE;
            }
            case 1: {
                // Read the first setup settings row, or null when there is none
                AppDatabase_Impl db = (AppDatabase_Impl) ((WorkLauncherImpl) this.this$0).processor;
                RoomSQLiteQuery query = (RoomSQLiteQuery) this.val$user;
                Cursor cursor = CharsKt.query(db, query, false);
                SetupSettings settings = null;
                try {
                    // Column indices are resolved by name once, before any row is read, so the
                    // code does not depend on the column order of the query.
                    int initLoginIndex = MeasureKt.getColumnIndexOrThrow(cursor, "init_login");
                    int privacyPolicyIndex = MeasureKt.getColumnIndexOrThrow(cursor, "privacy_policy");
                    int deviceAdminIndex = MeasureKt.getColumnIndexOrThrow(cursor, "device_admin");
                    int internalApiIndex = MeasureKt.getColumnIndexOrThrow(cursor, "internal_api");
                    int locationIndex = MeasureKt.getColumnIndexOrThrow(cursor, "location");
                    int setupCompleteIndex = MeasureKt.getColumnIndexOrThrow(cursor, "setup_complete");
                    int extraPermCallsIndex = MeasureKt.getColumnIndexOrThrow(cursor, "extra_perm_calls");
                    int idIndex = MeasureKt.getColumnIndexOrThrow(cursor, "id");
                    // Only the first row is read. With no rows, settings stays null and null is
                    // returned; any further rows are ignored.
                    if (cursor.moveToFirst()) {
                        Integer initLogin = cursor.isNull(initLoginIndex) ? null
                                : Integer.valueOf(cursor.getInt(initLoginIndex));
                        Integer privacyPolicyValue = cursor.isNull(privacyPolicyIndex) ? null
                                : Integer.valueOf(cursor.getInt(privacyPolicyIndex));
                        // Flags are stored as integers: any nonzero value becomes true and 0
                        // becomes false, so a stored 2 reads as true, while SQL NULL stays null
                        // instead of defaulting to false.
                        Boolean privacyPolicy = privacyPolicyValue == null ? null
                                : Boolean.valueOf(privacyPolicyValue.intValue() != 0);
                        Integer deviceAdminValue = cursor.isNull(deviceAdminIndex) ? null
                                : Integer.valueOf(cursor.getInt(deviceAdminIndex));
                        Boolean deviceAdmin = deviceAdminValue == null ? null
                                : Boolean.valueOf(deviceAdminValue.intValue() != 0);
                        Integer internalApiValue = cursor.isNull(internalApiIndex) ? null
                                : Integer.valueOf(cursor.getInt(internalApiIndex));
                        Boolean internalApi = internalApiValue == null ? null
                                : Boolean.valueOf(internalApiValue.intValue() != 0);
                        // location is kept as an Integer and is not converted to a Boolean like
                        // the other columns.
                        Integer location = cursor.isNull(locationIndex) ? null
                                : Integer.valueOf(cursor.getInt(locationIndex));
                        Integer setupCompleteValue = cursor.isNull(setupCompleteIndex) ? null
                                : Integer.valueOf(cursor.getInt(setupCompleteIndex));
                        Boolean setupComplete = setupCompleteValue == null ? null
                                : Boolean.valueOf(setupCompleteValue.intValue() != 0);
                        Integer extraPermCallsValue = cursor.isNull(extraPermCallsIndex) ? null
                                : Integer.valueOf(cursor.getInt(extraPermCallsIndex));
                        Boolean extraPermCalls = extraPermCallsValue == null ? null
                                : Boolean.valueOf(extraPermCallsValue.intValue() != 0);
                        settings = new SetupSettings(initLogin, privacyPolicy, deviceAdmin, internalApi, location,
                                setupComplete, extraPermCalls);
                        // The id is not a constructor argument, so it is set on the entity after
                        // construction.
                        settings.setId(cursor.getInt(idIndex));
                    }
                } finally {
                    // Runs even when a column lookup or read throws, so the cursor never stays
                    // open.
                    cursor.close();
                }
                return settings;
            }
            default: {
                // Insert the updates history entry inside a transaction
                SharingConfig dao = (SharingConfig) this.this$0;
                RoomDatabase db = (AppDatabase_Impl) dao.upstream;
                db.beginTransaction();
                try {
                    ((AppsDao_Impl$1) dao.context).insert((UpdatesHistoryEntity) this.val$user);
                    db.setTransactionSuccessful();
                } finally {
                    db.internalEndTransaction();
                }
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public final void finalize() throws Throwable {
        // For id 1 the query is released only when this callable is garbage-collected, not at the
        // end of call(); the insert branches just defer to Object.finalize.
        int i = this.$r8$classId;
        Object obj = this.val$user;
        switch (i) {
            case 1:
                ((RoomSQLiteQuery) obj).release();
                return;
            default:
                super.finalize();
                return;
        }
    }
}
