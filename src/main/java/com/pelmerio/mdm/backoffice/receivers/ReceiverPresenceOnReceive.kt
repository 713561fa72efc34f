/*
 * Reads the proxy-restore flag and the delay in seconds from the first policy config emission,
 * waits that long, and arms the proxy through Helper only when restore is enabled.
 */
package com.pelmerio.mdm.backoffice.receivers

import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.db.AppDatabase

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.firstOrNull

internal class ReceiverPresenceOnReceive() {
    suspend fun run()
    {
        val shouldRestore = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._global_proxy_restore ?: false

        // Pause for the configured delay before restoring the proxy
        val delay = (AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()?._global_proxy_restore_delay ?: Preferences.defaultPolicyConfig._global_proxy_restore_delay)!!
        // The wait happens even when restore is off; a delay of 30 becomes 30000 ms.
        delay(TimeUnit.SECONDS.toMillis(delay.toLong()))


        if (shouldRestore) {
            Helper().armProxy()
        }
    }
}
