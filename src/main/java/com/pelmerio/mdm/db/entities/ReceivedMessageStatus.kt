/*
 * Room row tracking read and expanded flags for a message id, together with the time it was last
 * modified.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.time.LocalDateTime

@Entity
class ReceivedMessageStatus(
    @PrimaryKey
    val id: String,
    val modifiedTimestamp: LocalDateTime,
) {
    /**
     * These flags are not constructor parameters, so Room sets them after construction and both
     * start as false.
     */
    var isRead: Boolean = false
    var isExpanded: Boolean = false

    /**
     * The hash covers both mutable flags, so toggling either one changes it, and an instance
     * changed while held in a hash set or map is no longer found there.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + isRead.hashCode()
        result = 31 * result + isExpanded.hashCode()
        result = 31 * result + modifiedTimestamp.hashCode()
        return result
    }

    /**
     * Comparison covers id, both flags and the timestamp, matching the fields used by hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReceivedMessageStatus) return false

        if (id != other.id) return false
        if (isRead != other.isRead) return false
        if (isExpanded != other.isExpanded) return false
        if (modifiedTimestamp != other.modifiedTimestamp) return false

        return true
    }

    override fun toString(): String {
        return "ReceivedMessageStatus(id=$id, isRead=$isRead, isExpanded=$isExpanded, modifiedTimestamp=$modifiedTimestamp)"
    }
}
