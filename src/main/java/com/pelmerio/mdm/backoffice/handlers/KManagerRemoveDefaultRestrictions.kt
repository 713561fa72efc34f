/*
 * Disables the proxy first, then resets the device admin state under a five-second timeout.
 */
package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.backoffice.enums.Restriction
import kotlinx.coroutines.withTimeout

@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun KManager.removeDefaultRestrictions() {
    setProxyState(Restriction.DISABLED, false, 0)
    withTimeout(5000) {
        resetDeviceAdminState()
    }
}
