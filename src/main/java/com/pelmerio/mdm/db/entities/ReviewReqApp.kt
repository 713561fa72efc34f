/*
 * Room row keyed by package name, with one Long timestamp per package.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ReviewReqApps")
data class ReviewReqApp(
    @PrimaryKey val packageName: String,
    val timestamp: Long
) {

}
