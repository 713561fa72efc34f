/*
 * Room entity pairing a total with a list of ItemX records, keyed by total.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Ios (
    @PrimaryKey private val total: Int,
    private val items: List<ItemX>
)
