package com.pelmerio.mdm.backoffice.workers

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog

class PolicyManagerApkInstaller(private val manager: PolicyManager) {

    fun installPushedApps() {
        val config = manager.currentPolicy

        val rules = config?.app_push_install_rules

        // A null or empty rule list leaves nothing to push, so the method returns early.
        val validRules = rules?.takeIf { it.isNotEmpty() } ?: return

        val documentsDir =
            PelmerioApp.instance.applicationContext.cacheDir.absolutePath

        // Each rule has the form "packageName|apkUrl"
        for (rule in validRules) {

            if (!rule.contains("|")) continue

            val split = rule.split("|")

            if (split.size < 2) continue

            val packageName = split[0]
            // Only the first two fields count: "pkg|url|x" gives url "url" and drops the rest.
            val url = split[1]

            // Installed packages are skipped, so each run downloads only missing apps.
            val isAlreadyInstalled = manager.isAppInstalled(packageName)

            if (!isAlreadyInstalled) {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-DWN-] Download APK $packageName.apk ..."
                )

                manager.helper.startAPKDownload(
                    url,
                    documentsDir,
                    "$packageName.apk"
                )
            } else {
                LLog.D(
                    LLog.GetLogCategory(),
                    "[-DWN-] Package already installed!"
                )
            }
        }
    }
}
