/*
 * Sealed set of data-loading states: three payload-free objects, HaveData with any nullable
 * payload, and GotError with an optional message and cause.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

sealed class GenericDataState {
    data object Loading : GenericDataState()
    data object Idle : GenericDataState()
    data object NoDataAvailable : GenericDataState()

    data class HaveData(val payload: Any?) : GenericDataState()
    data class GotError(val message: String?, val err: Throwable?) : GenericDataState() {
        /**
         * Uses the same two fields that equals compares, so the hash stays consistent with equals;
         * when both are null it is 0.
         */
        override fun hashCode(): Int = (err?.hashCode() ?: 0) * 31 + (message?.hashCode() ?: 0)

        override fun toString(): String = "GotError(err=$err, message=$message)"
    }
}
