/*
 * Carries provider and build values, which Gson writes under the same JSON keys.
 */
package com.pelmerio.mdm.network.entities

import com.google.gson.annotations.SerializedName

data class RemoteLocationRequestData(
    @SerializedName("provider")
    private val provider: String,

    @SerializedName("build")
    private val build: String
)
