package com.pelmerio.mdm.backoffice.handlers

import com.pelmerio.mdm.backoffice.commitInstallRequests
import java.io.File
import kotlinx.coroutines.runBlocking

/** Commits the APK to a PackageInstaller session; throws when it could not be queued. */
internal fun installApplication(apk: File, packageName: String, packageVersion: String) {
    check(runBlocking { listOf(apk).commitInstallRequests() }.isNotEmpty()) { "Could not install $packageName $packageVersion" }
}
