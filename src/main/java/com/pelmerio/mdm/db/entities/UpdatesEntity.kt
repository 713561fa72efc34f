/*
 * Room row holding three nullable strings named provider, build and main, keyed by an Int id.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class UpdatesEntity() {

    var provider: String? = null
    var build: String? = null
    var main: String? = null

    @PrimaryKey
    var id: Int = 0

    override fun toString(): String {
        return "UpdatesEntity(provider=$provider, build=$build, main=$main)"
    }

    /**
     * equals and hashCode both skip id, so rows that differ only in id compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdatesEntity) return false

        if (provider != other.provider) return false
        if (build != other.build) return false
        if (main != other.main) return false

        return true
    }

    override fun hashCode(): Int {
        // A null field hashes as 0, so hashCode does not throw while any field is unset.
        var result = provider?.hashCode() ?: 0
        result = 31 * result + (build?.hashCode() ?: 0)
        result = 31 * result + (main?.hashCode() ?: 0)
        return result
    }

}
