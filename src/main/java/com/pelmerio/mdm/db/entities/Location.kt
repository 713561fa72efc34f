/*
 * Room entity mapping a string id to an optional country flag number.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Location (
    val country_flag: Int?,
    @PrimaryKey val id: String
)
{
    // Hash and text form list the id first
    override fun hashCode(): Int {
        // Example: a null country_flag adds 0, so the hash is just id.hashCode() * 31; equals
        // stays the generated one over both fields, so equal objects still hash alike.
        return id.hashCode() * 31 + (country_flag?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "Location(id=$id, country_flag=$country_flag)"
    }
}
