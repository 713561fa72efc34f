/*
 * Immutable value holding an optional message, a finished flag and a nullable success flag.
 */
package com.pelmerio.mdm.ui.screens.common.credentials

data class ApplyPolicyState(
    @JvmField val message: String?,
    @JvmField val isFinished: Boolean,
    @JvmField val isSuccess: Boolean?
)
