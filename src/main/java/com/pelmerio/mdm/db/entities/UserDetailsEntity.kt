package com.pelmerio.mdm.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class UserDetailsEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "account_type") val id: Int?,
    val username: String?,
    val password: String?
)
