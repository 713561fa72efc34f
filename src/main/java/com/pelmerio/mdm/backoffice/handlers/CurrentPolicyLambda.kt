package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Retrieves the current PolicyConfig from the database on the IO dispatcher.
 */
class CurrentPolicyLambda {
    /**
     * Runs the database read on IO, while the caller suspends until it returns.
     */
    suspend operator fun invoke(): PolicyConfig? = withContext(Dispatchers.IO) {
        CurrentPolicyFlowLambda().invoke()
    }
}
