/*
 * Holds provider contact details (phone, email, support website), any of which may be null.
 */
package com.pelmerio.mdm.backoffice.objects

data class Provider(
    val phone: String?,
    val email: String?,
    val supportWebsite: String?
)
