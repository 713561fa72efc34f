package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class ManagedActivities(

    val packageActivity: String,

    val packageName: String
)
{
    /**
     * Starts at 0 so Room treats it as unset and assigns a new id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ManagedActivities) return false
        if (packageActivity != other.packageActivity) return false
        if (packageName != other.packageName) return false
        return true
    }

    /**
     * Leaves out id to stay consistent with equals: hash = 31 * packageActivity.hashCode() +
     * packageName.hashCode().
     */
    override fun hashCode(): Int {
        var result = packageActivity.hashCode()
        result = 31 * result + packageName.hashCode()
        return result
    }

    override fun toString(): String {
        return "ManagedActivities(packageActivity=$packageActivity, packageName=$packageName)"
    }


}
