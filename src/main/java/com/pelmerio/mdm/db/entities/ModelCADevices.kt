/*
 * Room entity class wrapping a single Devices value, with equality, hashing and text form all
 * based on that value alone.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity

@Entity(tableName = "enrolled_devices")
class ModelCADevices {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ModelCADevices) return false

        if (devices != other.devices) return false

        return true
    }

    override fun hashCode(): Int {
        return devices.hashCode()
    }

    override fun toString(): String {
        return "ModelCADevices(devices=$devices)"
    }

    /**
     * Must be assigned before equals, hashCode or toString runs, since reading an unset lateinit
     * property throws.
     */
    lateinit var devices: Devices

}
