/*
 * Room entity holding one message keyed by its id, with priority, sender details, send time, time
 * to live, action and body.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDateTime

@Entity
data class MessageData(
    @PrimaryKey
    val id: String,
    val type: String?,
    val priority: Int,
    val sender: String?,
    val senderId: String?,
    val sendTimestamp: LocalDateTime,
    val timeToLive: Int,
    val action: String,
    val body: String?
)
