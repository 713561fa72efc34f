package com.pelmerio.mdm.backoffice

/**
 * Only logs the unrecognised mode; no enforcement state is changed.
 */
fun logUnknownCoercingMode(coercingMode: String) {
    LLog.D(
        "KPU", "[XYX] [enAC] Unknown enforcement setting $coercingMode")
}
