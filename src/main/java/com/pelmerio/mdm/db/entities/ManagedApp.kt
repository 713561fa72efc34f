/*
 * Room table row keyed by package name, holding a nullable state flag for that package.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ManagedApps")
data class ManagedApp(
    @PrimaryKey
    val packageName: String,
    val packageState: Boolean?
)
