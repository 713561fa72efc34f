/*
 * Room entity pairing a total with an untyped item list, keyed by total.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Blackberry (
    @PrimaryKey private val total: Int,
    private val items: List<Any>
)
