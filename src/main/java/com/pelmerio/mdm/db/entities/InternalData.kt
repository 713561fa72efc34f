package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row per appInstanceID; every field is non-null, so each must be set.
 */
@Entity
data class InternalData (
    @PrimaryKey private val appInstanceID: String,
    private val pcode: String,
    private val ucode: String,
    private val setupComplete: Boolean,
    private val filterCredReg: Boolean,
    private val initCredShow: Boolean,
    private val deviceLocation: String,
    private val countryCode: String
)
