package com.pelmerio.mdm.db.entities

data class UserDetailsEntity(
    val accountType: Int?,
    val username: String?,
    val password: String?
)
