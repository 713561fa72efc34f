package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.enums.Restriction

/**
 * Enabling passes true with 1, and disabling passes false with 0. Nothing happens if
 * restrictionsManager or helper is null.
 */
suspend fun setProxyStateForEnforcement(shouldEnable: Boolean) {
    val context = PelmerioApp.instance
    if (shouldEnable) {
        context.restrictionsManager?.helper?.setProxyState(
            Restriction.ENABLED,
            true,
            1
        )
    } else {
        context.restrictionsManager?.helper?.setProxyState(Restriction.ENABLED, false, 0)
    }
}
