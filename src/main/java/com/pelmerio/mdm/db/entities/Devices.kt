/*
 * Room entity grouping five per-platform summaries: Android, Ios, IcProfile, Inet and Blackberry.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Devices (
    @PrimaryKey

    private val android: Android,
    private val ios: Ios,
    private val ic_profile: IcProfile,
    private val inet: Inet,
    private val blackberry: Blackberry
)
