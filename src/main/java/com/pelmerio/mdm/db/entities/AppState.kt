/*
 * Serializable app entry whose JSON form carries only package_name and package_type; appName and
 * appIcon are transient and default to null, so decoded instances never have them set.
 */
package com.pelmerio.mdm.db.entities

import android.graphics.drawable.Drawable

import com.pelmerio.mdm.backoffice.enums.PackageType

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class AppState(
    @SerialName("package_name") val packageName: String,
    @SerialName("package_type") val packageType: PackageType,
    @Transient val appName: String? = null,
    @Transient val appIcon: Drawable? = null,
) {

    /**
     * Also compares the transient name and icon, so a decoded AppState is unequal to one built
     * with a name or icon for the same package and type.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppState) return false
        if (packageName != other.packageName) return false
        if (packageType != other.packageType) return false
        if (appName != other.appName) return false
        if (appIcon != other.appIcon) return false
        return true
    }

    override fun hashCode(): Int {
        var result = packageName.hashCode()
        result = 31 * result + packageType.hashCode()
        result = 31 * result + (appName?.hashCode() ?: 0)
        result = 31 * result + (appIcon?.hashCode() ?: 0)
        return result
    }

    override fun toString() =
        "AppState(packageName=$packageName, packageType=$packageType, appName=$appName, appIcon=$appIcon)"

}
