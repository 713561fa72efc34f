/*
 * Plain data holder, not a Room entity, for a record with contact fields and android_ settings;
 * several fields are typed Any.
 */
package com.pelmerio.mdm.db.entities

data class Item(
    private val id: Int,
    private val name: Any,
    private val email: Any,
    private val phone: Any,
    private val address: Any,
    private val comments: Any,
    private val android_enabled: Int,
    private val android_user: String,
    private val android_pass: String,
    private val android_adv_cfg: String,
    private val android_machine_id: Any
)
