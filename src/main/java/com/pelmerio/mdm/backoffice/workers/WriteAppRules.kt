/*
 * Builds an ordered map from apk to flag out of appsManagementList, logs it, then passes it to
 * saveAndApplyAppRulesNew.
 */
package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.backoffice.LLog

suspend fun AppsManager.writeAppRules() {
    val appRules: LinkedHashMap<String, Boolean> = LinkedHashMap()
    appsManagementList.forEach { app ->
        val apk = app.apk
        appRules[apk] =
            when (app.rule) {
                1 -> true
                0 -> false
                else -> true
            }
    }
    LLog.D(
        LLog.GetLogCategory(),
        "[-APPCONTROL-] Final list sent to system to be managed:\n" + appRules.entries.joinToString(
            ", ",
            transform = resultEntryText
        )
    )
    saveAndApplyAppRulesNew(appRules)
}
