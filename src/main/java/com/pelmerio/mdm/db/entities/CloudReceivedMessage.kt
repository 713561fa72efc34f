/*
 * Room entity for a message keyed by a string id, storing its text, optional type, send time,
 * priority and flags.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDateTime

/**
 * isRead is nullable, so it has three states (true, false or unset), while isExpanded is always
 * set.
 */
@Entity
data class CloudReceivedMessage (
    @PrimaryKey val id: String,
    val messageText: String,
    val messageType: String?,
    val sendTimestamp: LocalDateTime,
    private val priority: Int,
    val isRead: Boolean?,
    val isExpanded: Boolean
)
