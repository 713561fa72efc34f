/*
 * Holds filtering and config server host/port pairs, with ports as strings and every field
 * nullable.
 */
package com.pelmerio.mdm.backoffice.objects

data class CustomServer(
    val filteringHost: String?,
    val filteringPort: String?,
    val configHost: String?,
    val configPort: String?
)
