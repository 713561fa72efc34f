/*
 * Carries an apk string, an integer action and an optional integer type, which may be null.
 */
package com.pelmerio.mdm.backoffice.objects

data class AppActionRequest(
    val apk: String,
    val action: Int,
    val type: Int?
)
