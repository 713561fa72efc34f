package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class AppInProcess(val packageName: String, val actionName: String) {
    /**
     * 0 lets Room assign the id on insert.
     */
    @PrimaryKey(autoGenerate = true) var id: Int = 0
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppInProcess) return false

        if (packageName != other.packageName) return false
        if (actionName != other.actionName) return false

        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + actionName.hashCode()
        return result
    }
    override fun toString() = "AppInProcess(packageName=$packageName, actionName=$actionName)"
}
