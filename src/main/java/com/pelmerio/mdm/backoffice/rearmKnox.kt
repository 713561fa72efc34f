/*
 * A Helper extension that suspends while delegating straight to activateKnox, adding no checks of
 * its own.
 */
package com.pelmerio.mdm.backoffice

internal suspend fun Helper.reactivateKnox() {
    activateKnox()
}
