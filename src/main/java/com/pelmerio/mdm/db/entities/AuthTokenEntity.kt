/*
 * Room entity storing a token with its type and expires_in, keyed by the token string.
 */
package com.pelmerio.mdm.db.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class AuthTokenEntity (
    val token_type: String,
    @PrimaryKey val token: String,
    val expires_in: Int
)
