/*
 * Sets the device admin status to DISABLED through the manager's setter.
 */
package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.backoffice.enums.Restriction

@Suppress("NOTHING_TO_INLINE")
internal inline fun KManager.resetDeviceAdminState(){
    setStatusDeviceAdminState(Restriction.DISABLED)
}
