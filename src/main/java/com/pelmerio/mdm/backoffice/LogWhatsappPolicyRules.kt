package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.entities.PolicyConfig

/**
 * Debug output only. For each package it prints the policy flag, the new apps_management rule and
 * the old block and allow lists.
 */
fun logWhatsappPolicyRules(
    isWhatsappDisabledByPolicy: Boolean,
    policyConfig: PolicyConfig?,
    isWhatsapp4BusinessDisabledByPolicy: Boolean
) {
    LLog.D("KPU", "[XYX] [enAC] Whatsapp = $isWhatsappDisabledByPolicy")
    // Prints true only for an apps_management entry with rule 0. A null config, an empty or null
    // list, or no entry for the package all give false.
    LLog.D(
        "KPU",
        "[XYX] [enAC] Whatsapp : in new rules = ${
            policyConfig?.run {
                apps_management
                    ?.ifEmpty { null }
                    ?.find { it.apk == "com.whatsapp" }
                    ?.rule == 0
            } ?: false
        }"
    )
    // True only when the package is in the block list; a null config or list gives false.
    LLog.D("KPU", "[XYX] [enAC] Whatsapp : in old rules in blocked = ${policyConfig?.app_install_block_rules?.find { it == "com.whatsapp" } != null}")
    // True when the package is absent from the allow list, and also when the config or list is
    // null.
    LLog.D("KPU", "[XYX] [enAC] Whatsapp : in old rules in allowed = ${policyConfig?.app_install_allow_rules?.find { it == "com.whatsapp" } == null}")
    LLog.D("KPU", "[XYX] [enAC] Whatsapp4B = $isWhatsapp4BusinessDisabledByPolicy")
    LLog.D(
        "KPU",
        "[XYX] [enAC] Whatsapp4B : in new rules = ${
            policyConfig?.run {
                apps_management
                    ?.ifEmpty { null }
                    ?.find { it.apk == "com.whatsapp.w4b" }
                    ?.rule == 0
            } ?: false
        }"
    )
    LLog.D("KPU", "[XYX] [enAC] Whatsapp4B : in old rules in blocked = ${policyConfig?.app_install_block_rules?.find { it == "com.whatsapp.w4b" } != null}")
    LLog.D("KPU", "[XYX] [enAC] Whatsapp4B : in old rules in allowed = ${policyConfig?.app_install_allow_rules?.find { it == "com.whatsapp.w4b" } == null}")
}
