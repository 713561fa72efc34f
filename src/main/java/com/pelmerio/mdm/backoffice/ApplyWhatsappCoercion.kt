package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.PelmerioApp
import goldzweigapps.com.core.preferences.GlobalSharedPreferences

/**
 * Each package is handled only when its own policy flag is false, so apps the policy already
 * disables are left untouched.
 */
suspend fun applyWhatsappCoercion(
    isWhatsappDisabledByPolicy:Boolean,
    shouldEnable: Boolean,
    isWhatsapp4BusinessDisabledByPolicy: Boolean
) {
        val context = PelmerioApp.instance

        if (!isWhatsappDisabledByPolicy) {
            LLog.D("KPU", "[XYX] [enAC] Whatsapp will be ${!shouldEnable}")
            // Blocking passes the package as the second list and stores START_PREVENTED true.
            // Unblocking passes it as the first list and stores false.
            if (shouldEnable) {
                context.restrictionsManager?.helper?.enforceAppExecution(emptyList(), listOf("com.whatsapp"))
                // A failure to store the flag is only logged; the execution change above stays in
                // effect.
                try {
                    GlobalSharedPreferences.put("WHATSAPP_START_PREVENTED", true)
                    GlobalSharedPreferences.apply()
                } catch (ee: Exception) {
                    LogDebug("[XYX] 1!!" + ee)
                }
            } else {

                context.restrictionsManager?.helper?.enforceAppExecution(listOf("com.whatsapp"), emptyList())

                try {
                    GlobalSharedPreferences.put("WHATSAPP_START_PREVENTED", false)
                    GlobalSharedPreferences.apply()
                } catch (ee: Exception) {
                    LogDebug("[XYX] 2!!" + ee)
                }
            }
        }
        if (!isWhatsapp4BusinessDisabledByPolicy) {
            LLog.D("KPU", "[XYX] [enAC] Whatsapp4B will be ${!shouldEnable}")

            if (shouldEnable) {
                context.restrictionsManager?.helper?.enforceAppExecution(emptyList(), listOf("com.whatsapp.w4b"))
                try {
                    GlobalSharedPreferences.put("WHATSAPP4BUSINESS_START_PREVENTED", true)
                    GlobalSharedPreferences.apply()
                } catch (ee: Exception) {
                    LogDebug("[XYX] 3!!" + ee)
                }
            } else {

                context.restrictionsManager?.helper?.enforceAppExecution(listOf("com.whatsapp.w4b"), emptyList())
                try {
                    GlobalSharedPreferences.put("WHATSAPP4BUSINESS_START_PREVENTED", false)
                    GlobalSharedPreferences.apply()
                } catch (ee: Exception) {
                    LogDebug("[XYX] 4!!" + ee)
                }
            }
        }
}
