/*
 * Room table row for one update attempt: its success flag, type, time text and an optional reason.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class UpdatesHistoryEntity(
    @ColumnInfo(name = "updatestatus") var updatestatus: Boolean,
    @ColumnInfo(name = "updatetype") val updatetype: String,
    @ColumnInfo(name = "updatetime") val updatetime: String,
    @ColumnInfo(name = "updatereason") val updatereason: String?
) {
    /**
     * Declared in the body, so data-class equality ignores it; Room assigns it on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
