/*
 * A Throwable that carries a step number, message and optional cause, defaulting to step 2.
 */
package com.pelmerio.mdm.backoffice.enums

data class ApplyPolicyException(
    val step: Int = 2,
    override val message: String = "Could not set user ID",
    val originalError: Throwable? = null
) : Throwable()
