/*
 * Room row holding setup values, mostly nullable flags along with two nullable Ints.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SetupSettings(
    var init_login: Int?,
    var privacy_policy: Boolean?,
    var device_admin: Boolean?,
    var internal_api: Boolean?,
    var location: Int?,
    var setup_complete: Boolean?,
    val extra_perm_calls: Boolean?
) {
    /**
     * id sits outside the constructor, so it defaults to 0 and the data class equals ignores it.
     */
    @PrimaryKey
    var id: Int = 0
}
