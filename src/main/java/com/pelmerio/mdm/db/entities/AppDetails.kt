package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class AppDetails(
    var androidID: String,
    var versionCode: Long?,
    var instanceID: String?,
    var fireID: String?,
    var uKey: String?,
    var pKey: String?,
    var tKey: String?,
    var dKey: String?,
    var sKey: String?,
    var btKey: String?,
    val isMdm: Boolean?,
    var build_type: String?,
    var deviceInfo:String?,
    var vpnAlwaysOn:Boolean?,
    var deviceFunctionMode: Int?,


) {
    /**
     * Left at 0 so Room assigns a fresh id on insert; after insertion it is the only field that
     * tells two otherwise identical rows apart.
     */
    @PrimaryKey(autoGenerate = true) var id: Int = 0
    override fun toString() =
        "AppDetails(androidID=$androidID, versionCode=$versionCode, instanceID=$instanceID, fireID=$fireID, uKey=$uKey, pKey=$pKey, tKey=$tKey, dKey=$dKey, sKey=$sKey, btKey=$btKey, isMdm=$isMdm, build_type=$build_type, deviceInfo=$deviceInfo, vpnAlwaysOn=$vpnAlwaysOn, deviceFunctionMode=$deviceFunctionMode)"

    /**
     * isMdm is a val while the other fields are vars, so changing any var after putting the object
     * in a hash set or map changes its hash and equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppDetails) return false
        if (androidID != other.androidID) return false
        if (versionCode != other.versionCode) return false
        if (instanceID != other.instanceID) return false
        if (fireID != other.fireID) return false
        if (uKey != other.uKey) return false
        if (pKey != other.pKey) return false
        if (tKey != other.tKey) return false
        if (dKey != other.dKey) return false
        if (sKey != other.sKey) return false
        if (btKey != other.btKey) return false
        if (isMdm != other.isMdm) return false
        if (build_type != other.build_type) return false
        if (deviceInfo != other.deviceInfo) return false
        if (vpnAlwaysOn != other.vpnAlwaysOn) return false
        if (deviceFunctionMode != other.deviceFunctionMode) return false
        return true
    }

    /**
     * Folds the fields in constructor order with multiplier 31, and a null field adds 0; for
     * example, with only androidID set, the result is androidID.hashCode() times 31 to the 14th
     * power, wrapping on Int overflow.
     */
    override fun hashCode(): Int {
        var result = androidID.hashCode()
        result = 31 * result + (versionCode?.hashCode() ?: 0)
        result = 31 * result + (instanceID?.hashCode() ?: 0)
        result = 31 * result + (fireID?.hashCode() ?: 0)
        result = 31 * result + (uKey?.hashCode() ?: 0)
        result = 31 * result + (pKey?.hashCode() ?: 0)
        result = 31 * result + (tKey?.hashCode() ?: 0)
        result = 31 * result + (dKey?.hashCode() ?: 0)
        result = 31 * result + (sKey?.hashCode() ?: 0)
        result = 31 * result + (btKey?.hashCode() ?: 0)
        result = 31 * result + (isMdm?.hashCode() ?: 0)
        result = 31 * result + (build_type?.hashCode() ?: 0)
        result = 31 * result + (deviceInfo?.hashCode() ?: 0)
        result = 31 * result + (vpnAlwaysOn?.hashCode() ?: 0)
        result = 31 * result + (deviceFunctionMode?.hashCode() ?: 0)
        return result
    }
}
