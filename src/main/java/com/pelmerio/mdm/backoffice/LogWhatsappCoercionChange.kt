package com.pelmerio.mdm.backoffice

/**
 * Only logs. BLOCK is printed when shouldEnable is true, UNBLOCK otherwise.
 */
fun logWhatsappCoercionChange(shouldEnable: Boolean) {
    LLog.D("KPU", "[enAC] Will ${if (shouldEnable) "BLOCK" else "UNBLOCK"} Whatsapp to coerce AC Service")
}
