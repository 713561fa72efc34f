/*
 * Supplies one of several lazily evaluated values through a shared `() -> Any?` type, chosen by
 * the integer kind; callers must cast the result.
 */
package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import kotlinx.coroutines.runBlocking

/**
 * Lazy initializers for the device-admin component, the current PolicyConfig
 * and the device policy manager, selected by [kind].
 */
class DpcLambda(private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> DevAdminReceiver.instance?.componentName
        // Blocks the calling thread until CurrentPolicyLambda finishes its IO-dispatched read.
        1 -> runBlocking(PelmerioApp.instance.applicationScope.coroutineContext) {
            CurrentPolicyLambda().invoke()
        }
        2 -> DevAdminReceiver.instance?.dPM
        else -> DevAdminReceiver.instance?.componentName
    }

    companion object {
        @JvmField
        val DPC = DpcLambda(0)

        @JvmField
        val CURRENT_POLICY = DpcLambda(1)

        @JvmField
        val DPM = DpcLambda(2)

        /**
         * Kind 3 falls to the else branch, so it returns the same componentName as DPC.
         */
        @JvmField
        val COMPONENT_NAME = DpcLambda(3)
    }
}
