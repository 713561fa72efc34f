/*
 * Room row describing a device's build details and carrier, with the date and time kept as a
 * string.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "device_info")
data class ModelDeviceInfo(
    @PrimaryKey @ColumnInfo(name = "id") val packageName: String,
    val brand: String,
    val device: String,
    val manufacturer: String,
    val model: String,
    val product: String,
    val sdk_int: Int,
    val fingerprint: String,
    val carrier: String,
    val currentDateAndTime: String
) {

}
