/*
 * Room row for table Apps, keyed by package name, holding an app's name, version, type and a
 * nullable state flag. Equality and hashing use the five stored fields but leave out isChecked, so
 * toggling that flag never changes equality.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "Apps")
class App(@PrimaryKey val packageName: String, val appName: String?, val appVersion: String?, val appType: Int?) {
    /**
     * This is not a constructor parameter, so every new App reports true until Room sets it.
     */
    var packageState: Boolean? = true
    /**
     * Not part of equals, hashCode or toString.
     */
    var isChecked = false
    override fun toString() =
        "App(packageName=$packageName, packageState=$packageState, appName=$appName, appVersion=$appVersion, appType=$appType)"

    /**
     * Two rows with the same packageName but different packageState are unequal here, even though
     * they share a primary key.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is App) return false
        if (packageName != other.packageName) return false
        if (packageState != other.packageState) return false
        if (appName != other.appName) return false
        if (appVersion != other.appVersion) return false
        if (appType != other.appType) return false
        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + (packageState?.hashCode() ?: 0)
        result = 31 * result + (appName?.hashCode() ?: 0)
        result = 31 * result + (appVersion?.hashCode() ?: 0)
        result = 31 * result + (appType?.hashCode() ?: 0)
        return result
    }
}
