/*
 * Packs two unrelated tasks into one Callable, chosen by which constructor ran. The TooltipPopup
 * constructor sets variant 0: it binds the constant 1, the expanded flag as 0 or 1, and the
 * message id into the shared statement from mTmpDisplayFrame, then runs it inside a transaction on
 * the database in mContext. The CrashlyticsCore constructor sets variant 1: only when its flag is
 * true it builds an AppsDao_ImplTask from the core, 7 and the settings controller and submits it
 * to the core's crashHandlerExecutor. Variant 1 returns null whether or not anything was
 * submitted.
 */
package com.pelmerio.mdm.db.daos;

import androidx.appcompat.widget.TooltipPopup;
import androidx.sqlite.db.framework.FrameworkSQLiteStatement;
import androidx.work.impl.Processor$$ExternalSyntheticLambda1;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore;
import com.google.firebase.crashlytics.internal.common.Utils;
import com.google.firebase.crashlytics.internal.settings.SettingsController;
import com.pelmerio.mdm.db.AppDatabase_Impl;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import kotlin.Unit;

public final class CloudMessagesUpdateExpandedTask implements Callable {
    // Selects which of the merged tasks this instance runs.
    public final int variant;
    /**
     * Holds the message id String in variant 0 and the CrashlyticsCore in variant 1; call casts it
     * to the matching type.
     */
    public final Object id;
    /**
     * The value written in variant 0, and the gate for scheduling work in variant 1.
     */
    public final boolean isExpanded;
    /**
     * Holds the TooltipPopup in variant 0 and the SettingsController in variant 1.
     */
    public final Object owner;

    public CloudMessagesUpdateExpandedTask(TooltipPopup tooltipPopup, boolean z, String str) {
        this.variant = 0;
        this.owner = tooltipPopup;
        this.isExpanded = z;
        this.id = str;
    }

    public CloudMessagesUpdateExpandedTask(boolean z, CrashlyticsCore crashlyticsCore, SettingsController settingsController) {
        this.variant = 1;
        this.isExpanded = z;
        this.id = crashlyticsCore;
        this.owner = settingsController;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.variant) {
            case 0:
                TooltipPopup tooltipPopup = (TooltipPopup) this.owner;
                AppsDao_ImplStatement sharedStatement = (AppsDao_ImplStatement) tooltipPopup.mTmpDisplayFrame;
                FrameworkSQLiteStatement acquire = sharedStatement.acquire();
                // true becomes 1 and false becomes 0 in parameter 2; parameter 1 is always 1
                // whatever the input.
                Integer valueOf = Integer.valueOf(this.isExpanded ? 1 : 0);
                acquire.bindLong(1, 1L);
                acquire.bindLong(2, valueOf.intValue());
                // Bound with bindString directly, with no NULL branch as in the delete task.
                acquire.bindString(3, (String) this.id);
                AppDatabase_Impl appDatabase_Impl = (AppDatabase_Impl) tooltipPopup.mContext;
                appDatabase_Impl.beginTransaction();
                try {
                    acquire.executeUpdateDelete();
                    appDatabase_Impl.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    appDatabase_Impl.internalEndTransaction();
                    // Released after the transaction ends, so the statement is returned even when
                    // execute throws.
                    sharedStatement.release(acquire);
                }
            default:
                // When the flag is false nothing is built or submitted.
                if (this.isExpanded) {
                    SettingsController settingsController = (SettingsController) this.owner;
                    CrashlyticsCore crashlyticsCore = (CrashlyticsCore) this.id;
                    AppsDao_ImplTask task = new AppsDao_ImplTask(crashlyticsCore, 7, settingsController);
                    ExecutorService executorService = Utils.TASK_CONTINUATION_EXECUTOR_SERVICE;
                    TaskCompletionSource taskCompletionSource = new TaskCompletionSource();
                    // The returned null does not report the submitted work's outcome, and call
                    // does not wait for it.
                    crashlyticsCore.crashHandlerExecutor.execute(new Processor$$ExternalSyntheticLambda1(task, crashlyticsCore.crashHandlerExecutor, taskCompletionSource, 2));
                }
                return null;
        }
    }
}
