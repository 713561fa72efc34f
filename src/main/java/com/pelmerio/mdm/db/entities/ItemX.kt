/*
 * Room entity keyed by id with the same contact fields as Item, but with ios_ settings instead of
 * android_ ones and no password field.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class ItemX(
    @PrimaryKey private val id: Int,
    private val name: Any,
    private val email: Any,
    private val phone: Any,
    private val address: Any,
    private val comments: Any,
    private val ios_enabled: Int,
    private val ios_user: String,
    private val ios_adv_cfg: Any,
    private val ic_profile_machine_id: Any,
    private val ios_version: Any
)
