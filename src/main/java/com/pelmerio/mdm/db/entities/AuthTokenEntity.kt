package com.pelmerio.mdm.db.entities

import androidx.room.Entity

/**
 * Room entity holding a token, its type and the expires_in lifetime.
 */
@Entity
data class AuthTokenEntity (
    private val token_type: String,
    private val token: String,
    private val expires_in: Int
)
