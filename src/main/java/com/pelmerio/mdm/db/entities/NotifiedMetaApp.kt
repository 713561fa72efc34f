/*
 * Room row recording a package name and the time it was notified, kept as a Long.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class NotifiedMetaApp {

    @PrimaryKey
    var id: Int = 0

    lateinit var packageName: String

    var notificationDateTime: Long = 0

    /**
     * Equality and hashing ignore id, so two rows with different ids but the same package and time
     * compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NotifiedMetaApp) return false

        if (packageName != other.packageName) return false
        if (notificationDateTime != other.notificationDateTime) return false

        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        // Multiplying by 31 mixes the two field hashes so that swapped values give different
        // results.
        result = 31 * result + notificationDateTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "NotifiedMetaApp(packageName=$packageName, notificationDateTime=$notificationDateTime)"
    }
}
