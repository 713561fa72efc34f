/*
 * Room row holding VPN and debug-mode flags, keyed by an id that defaults to 0.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class RuntimeAppStatus(
    val isVPNActive:Boolean,
    val isDebugModeActive:Boolean) {
    @PrimaryKey
    var id: Int = 0
}
