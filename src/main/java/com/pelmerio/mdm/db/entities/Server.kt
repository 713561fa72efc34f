/*
 * Room row for a server, keyed by host, with the port kept as text.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "servers")
data class Server(
    @PrimaryKey val host: String,
    val port: String
) {
}
