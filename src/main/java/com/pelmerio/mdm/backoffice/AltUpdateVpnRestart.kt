/*
 * Restarts the on-demand VPN with the received generic-mode value and the current debug flag.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.entities.RuntimeAppStatus
import com.pelmerio.mdm.network.VpnOnDemand
import kotlinx.coroutines.delay

/**
 * Reinicio on‑demand de VPN cuando cambia el modo genérico.
 */
internal suspend fun altUpdateVpnRestart(conf: PolicyConfig, runtimeStatus: RuntimeAppStatus) {
    val ctx = PelmerioApp.instance.applicationContext
    VpnOnDemand.stop(ctx)
    // A one-second gap between stop and start, and the coroutine suspends instead of blocking.
    delay(1000)
    VpnOnDemand.start(
        ctx,
        conf._is_vpn_generic_mode!!,
        runtimeStatus.isDebugModeActive
    )
}
