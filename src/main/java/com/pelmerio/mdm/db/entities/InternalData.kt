/*
 * Room entity keyed by appInstanceID that stores pcode, ucode, the setupComplete, filterCredReg
 * and initCredShow flags, deviceLocation and countryCode.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class InternalData (
    @PrimaryKey val appInstanceID: String,
    val pcode: String,
    val ucode: String,
    val setupComplete: Boolean,
    val filterCredReg: Boolean,
    val initCredShow: Boolean,
    val deviceLocation: String,
    val countryCode: String
)
