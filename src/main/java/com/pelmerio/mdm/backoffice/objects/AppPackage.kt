/*
 * Pairs an app package name with its Restriction state.
 */
package com.pelmerio.mdm.backoffice.objects

import com.pelmerio.mdm.backoffice.enums.Restriction

data class AppPackage(
    val name: String,
    val state: Restriction
)
