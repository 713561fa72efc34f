/*
 * Pairs a non-null username and password, compared by value as a data class.
 */
package com.pelmerio.mdm.backoffice.objects

data class UserCredentials(
    val username: String, val password: String
)
