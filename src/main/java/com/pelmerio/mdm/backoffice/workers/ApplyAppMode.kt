/*
 * Turns an app mode string into an AppsManager action. Any mode other than the three listed does
 * nothing.
 */
package com.pelmerio.mdm.backoffice.workers

internal suspend fun AppsManager.applyAppMode(appMode: String) {
    when (appMode) {
        "whitelist" -> {
            manageAppsOnly(true)
        }
        "install_allow" -> {
            manageAppsOnly(false)
        }
        "uninstall" -> {
            // Each blocked app maps to whether it is also allowed, in insertion order. For
            // example, blocked [a, b] and allowed [b, c] give a=false, b=true, then c=true.
            val appRules = policyBlockedApps.associateWithTo(LinkedHashMap()) {
                policyAllowedApps.contains(it)
            }
            // Allowed apps always end up allowed, even if they are also blocked
            policyAllowedApps.forEach {
                appRules[it] = true
            }
            saveAndApplyAppRules(appRules, true)
        }
    }
}
