/*
 * Checks AppsManager's new and old app rules through the device-owner back end by reading
 * DevicePolicyManager's hidden state, and checks the managed-apps table through its DAO.
 * deviceOwnerWith makes the app device owner, installs enabled packages, switches the stored
 * function type to 0 and stores the policy, in that order. The last test starts a BackOfficeServer
 * for a region lookup and for HTTPS log uploads with a right and a wrong password. call runs
 * suspend work on Dispatchers.IO while turning the main looper.
 */
package com.pelmerio.mdm.backoffice.workers

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import backoffice.BackOfficeServer
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.ManagedApp
import com.pelmerio.mdm.db.entities.PolicyConfig
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Path
import javax.net.ssl.HttpsURLConnection

/** App rules through the device-owner back end; region lookup and log upload against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app: PelmerioApp = ApplicationProvider.getApplicationContext()
    /**
     * The DevicePolicyManager and the admin component are shared by the setup and the hidden-state
     * checks.
     */
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
    private val admin = ComponentName(app, DevAdminReceiver::class.java)

    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    /** Off the main thread while the main looper turns (the back end posts to Dispatchers.Main). */
    private fun <T> call(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { d.await() }
    }

    private fun deviceOwnerWith(policy: String, vararg pkgs: String) {
        shadowOf(dpm).setDeviceOwner(admin)
        // Packages get an enabled ApplicationInfo so that the back end sees them as installed and
        // active.
        pkgs.forEach { p -> shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = p; applicationInfo = ApplicationInfo().apply { packageName = p; enabled = true } }) }
        while (app.restrictionsManager == null) Thread.sleep(10)
        // The type is stored as 0 and the manager rebuilt before the policy is inserted, so the
        // policy reaches the device-owner back end.
        call { AppDatabaseHelper.updateAppDetails(0x0C, 0); app.updateRestrictionManager()
            AppDatabase.policyConfigRepository.insert(Gson().fromJson(policy, PolicyConfig::class.java)) }
    }

    private fun hidden(p: String) = dpm.isApplicationHidden(admin, p)

    @Test
    fun appsManagementBlocksAllowsRevivesAndKeepsTheAppsTable() {
        // Rule 0 for com.a hides it, and rule 1 for com.b leaves it visible.
        deviceOwnerWith("""{"apps_management_enabled":true,"apps_management":[{"apk":"com.a","rule":0},{"apk":"com.b","rule":1}]}""", "com.a", "com.b")
        val apps = AppsManager()
        // The package is added to the table first; initialising the new rules then applies them.
        call { apps.addAppsToTable("com.a"); apps.initAppManagementSeqNew() }
        assertTrue(hidden("com.a"))
        assertFalse(hidden("com.b"))
        val dao = AppDatabase(app).managedAppsDao()
        // The table records com.a as not allowed, and it is the only blocked app.
        assertEquals(listOf(ManagedApp("com.a", false)), call { dao.listManagedApps().first() })
        assertEquals(listOf("com.a"), call { dao.getBlockedApps().first().map { it.packageName } })
        // Removing com.a from the table empties the blocked list, and reviving all apps unhides
        // it.
        call { apps.removeAppFromTable("com.a") }
        assertTrue(call { dao.getBlockedApps().first() }.isEmpty())
        call { apps.reviveAllApps(null) }
        assertFalse(hidden("com.a"))
    }

    @Test
    fun oldRulesBlockInstalledAppsNotAllowed() {
        // In whitelist mode only the packages in the allow list stay visible, so com.a is hidden,
        // and the mode is saved to preferences.
        deviceOwnerWith("""{"app_mode":"whitelist","app_install_allow_rules":["com.b"]}""", "com.a", "com.b")
        call { AppsManager().initAppManagementSeqOld() }
        assertTrue(hidden("com.a"))
        assertFalse(hidden("com.b"))
        assertEquals("whitelist", GlobalSharedPreferences.getString("APP_MODE", ""))
    }

    @Test
    fun regionLookupAndLogUploadReachTheBackOffice() {
        val server = BackOfficeServer.start(0, Path.of("stubs/backoffice/data"), Path.of("target/workers-backoffice"))
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
        try {
            // The lookup returns the region, but the preference is written asynchronously, so it
            // is polled up to 200 × 10 ms.
            assertEquals("Europe", call { LocationManager().getRecommendedLocationId() })
            repeat(200) { if (GlobalSharedPreferences.getString("CURRENT_COUNTRY", "") != "Europe") Thread.sleep(10) }
            assertEquals("Europe", GlobalSharedPreferences.getString("CURRENT_COUNTRY", ""))

            // Sets the default HTTPS socket factory to the server's SSL context so the upload
            // trusts the local certificate.
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().socketFactory)
            val log = File(app.filesDir, "log.txt").apply { writeText("a log line") }
            val url = "https://127.0.0.1:${server.httpsPort()}/logs/upload"
            // The callback sets ok; the double-bang fails the test if no callback arrived before
            // uploadFileToServer returned.
            fun upload(pass: String): Boolean {
                var ok: Boolean? = null
                call { UploadManager().uploadFileToServer(log, null, url, "logs", pass, "log.txt",
                    object : UploadManager.UploadManagerCallback { override fun onResponse(success: Boolean) { ok = success } }) }
                return ok!!
            }
            assertTrue(upload("logs-pass"))
            assertFalse(upload("wrong"))
            // The accepted upload left a file in the server's logs directory with the log's
            // content.
            assertTrue(File("target/workers-backoffice/logs").listFiles()!!.any { it.readText() == "a log line" })
        } finally {
            // Closes the server and clears the property even if an assertion failed.
            server.close(); System.clearProperty("pelmerio.backoffice")
        }
    }
}
