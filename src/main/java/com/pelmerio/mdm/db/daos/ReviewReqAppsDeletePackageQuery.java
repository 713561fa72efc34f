/*
 * Supplies the SQL for a Room shared statement that deletes rows by package name: variant 0
 * targets ReviewReqApps and any other value NotifiedMetaApp, with the name bound as parameter 1.
 */
package com.pelmerio.mdm.db.daos;

import androidx.room.RoomDatabase;
import androidx.work.WorkRequest$Builder;

public final class ReviewReqAppsDeletePackageQuery extends WorkRequest$Builder {
    // Selects which table the delete statement targets.
    public final int variant;

    public ReviewReqAppsDeletePackageQuery(RoomDatabase roomDatabase, int i) {
        super(roomDatabase);
        this.variant = i;
    }

    @Override
    public final String createQuery() {
        switch (this.variant) {
            case 0:
                return "DELETE FROM ReviewReqApps WHERE packageName = ?";
            default:
                return "DELETE FROM NotifiedMetaApp WHERE packageName = ?";
        }
    }
}
