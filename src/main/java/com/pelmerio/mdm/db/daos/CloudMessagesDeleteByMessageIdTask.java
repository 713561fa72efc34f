/*
 * Runs one of two prepared write statements, chosen by variant, with the message id bound as its
 * only parameter and executed inside a database transaction. Variant 0 takes the shared statement
 * from the host's mTmpAnchorPos, and any other value takes the one in mTmpAppPos. Both branches
 * get the database from the host's mContext, execute, mark the transaction successful and return
 * Unit. The finally block always ends the transaction and hands the statement back, so a failing
 * execute ends the transaction without it being marked successful.
 */
package com.pelmerio.mdm.db.daos;

import androidx.appcompat.widget.TooltipPopup;
import androidx.sqlite.db.framework.FrameworkSQLiteStatement;

import com.pelmerio.mdm.db.AppDatabase_Impl;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class CloudMessagesDeleteByMessageIdTask implements Callable {
    // Selects which of the merged statements this instance runs.
    public final int variant;
    /**
     * Cast on every call: mContext must hold the AppDatabase_Impl and the two statement fields
     * must hold AppsDao_ImplStatement objects.
     */
    public final TooltipPopup host;
    /**
     * Bound as parameter 1; a null id binds SQL NULL instead of failing.
     */
    public final String messageId;

    public CloudMessagesDeleteByMessageIdTask(TooltipPopup tooltipPopup, String str, int i) {
        this.variant = i;
        this.host = tooltipPopup;
        this.messageId = str;
    }

    @Override
    public final Object call() {
        switch (this.variant) {
            case 0:
                AppsDao_ImplStatement sharedStatement = (AppsDao_ImplStatement) this.host.mTmpAnchorPos;
                FrameworkSQLiteStatement acquire = sharedStatement.acquire();
                String str = this.messageId;
                if (str == null) {
                    acquire.bindNull(1);
                } else {
                    acquire.bindString(1, str);
                }
                AppDatabase_Impl appDatabase_Impl = (AppDatabase_Impl) this.host.mContext;
                appDatabase_Impl.beginTransaction();
                try {
                    acquire.executeUpdateDelete();
                    // Must follow a successful execute and precede internalEndTransaction for the
                    // write to be committed.
                    appDatabase_Impl.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    appDatabase_Impl.internalEndTransaction();
                    // Release comes after the transaction ends so the acquired statement is
                    // returned even when execute throws.
                    sharedStatement.release(acquire);
                }
            default:
                AppsDao_ImplStatement sharedStatement2 = (AppsDao_ImplStatement) this.host.mTmpAppPos;
                FrameworkSQLiteStatement acquire2 = sharedStatement2.acquire();
                String str2 = this.messageId;
                if (str2 == null) {
                    acquire2.bindNull(1);
                } else {
                    acquire2.bindString(1, str2);
                }
                AppDatabase_Impl appDatabase_Impl2 = (AppDatabase_Impl) this.host.mContext;
                appDatabase_Impl2.beginTransaction();
                try {
                    acquire2.executeUpdateDelete();
                    appDatabase_Impl2.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    appDatabase_Impl2.internalEndTransaction();
                    sharedStatement2.release(acquire2);
                }
        }
    }
}
