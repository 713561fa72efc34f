/*
 * Sends broadcasts to the app's receivers under Robolectric and checks their effects in
 * WorkManager, in the started services, in the Apps table, in notifications, in the package
 * installer and in the Knox objects. knoxWith switches the stored function type to the Knox back
 * end and stores a policy before a test sends its broadcast. The receivers finish their work
 * asynchronously, so call runs suspend work on Dispatchers.IO while turning the main looper, and
 * waitFor polls a condition in the same way. Koin is stopped after each test.
 */
package com.pelmerio.mdm.backoffice

import android.content.Intent
import android.content.pm.*
import android.net.Uri
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.receivers.ReceiverAlarm
import com.pelmerio.mdm.backoffice.services.Core
import com.pelmerio.mdm.network.VpnOnDemand
import com.pelmerio.mdm.db.*
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.samsung.android.knox.EnterpriseDeviceManager
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The receivers as Android delivers their broadcasts, on the Knox back end. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app: PelmerioApp = ApplicationProvider.getApplicationContext()

    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    /**
     * The block runs on Dispatchers.IO while this thread idles the main looper every 5 ms, so work
     * the block posts to the main thread can run; awaiting the finished Deferred returns its value
     * or rethrows its exception.
     */
    private fun <T> call(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { d.await() }
    }

    private fun knoxWith(policy: String) {
        // Waits for the application to build its first restrictions manager before it is replaced
        // below.
        while (app.restrictionsManager == null) Thread.sleep(10)
        // The function type is stored as 1, then the manager is rebuilt from it, and only then is
        // the policy inserted, so the policy reaches the Knox back end.
        call { AppDatabaseHelper.updateAppDetails(0x0C, 1); app.updateRestrictionManager()
            AppDatabase.policyConfigRepository.insert(Gson().fromJson(policy, PolicyConfig::class.java)) }
    }

    private fun waitFor(check: () -> Boolean) {
        // Checks up to 500 times, idling the looper and sleeping 10 ms between checks, so about 5
        // s of sleep in all; it returns at the first true and fails otherwise.
        repeat(500) { if (check()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        fail("timed out")
    }

    @Test fun bootRestartsCoreSchedulerPolicyUpdateAndVpn() {
        // The test WorkManager lets the boot receiver enqueue work that can then be queried
        // without running it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // A filtering user is stored before boot so the jobs started from it have credentials.
        call { AppDatabase.usersRepository.insert(UserDetailsEntity(2, "anna", "secret")) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        val wm = WorkManager.getInstance(app)
        waitFor { wm.getWorkInfosByTag("com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy").get().isNotEmpty() }
        // Boot enqueues exactly one unique delayed-start job.
        assertEquals(1, wm.getWorkInfosForUniqueWork("TAG_MDM_DELAY_START_JOB").get().size)
        val started = mutableListOf<String?>()
        // Each read of nextStartedService removes one intent, so every pass drains the queue into
        // started until VpnOnDemand appears; Core is then checked in the collected list.
        waitFor { generateSequence { shadowOf(app).nextStartedService }.forEach { started += it.component?.className }
            VpnOnDemand::class.java.name in started }
        assertTrue(Core::class.java.name in started)
    }

    @Test fun packageAddedAndRemovedUpdateTheAppsTable() {
        knoxWith("{}")
        // Setup and credentials are marked done so that Core and the package receivers act on the
        // events.
        GlobalSharedPreferences.put("SETUP_COMPLETE", true).put("CREDENTIALS_REGISTERED", true)
        Robolectric.buildService(Core::class.java).create()
        // Reads the packageName column straight from SQLite on each call, so every check sees the
        // table's current rows.
        fun apps() = call { AppDatabase.instance!!.openHelper.readableDatabase.query("SELECT packageName FROM Apps").use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() } }
        // The package is installed in the package manager before the broadcast so the receiver can
        // look it up.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.game"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.game" } })
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game")))
        waitFor { "com.example.game" in apps() }
        // The package is removed first, so the receiver finds it gone when PACKAGE_REMOVED
        // arrives.
        shadowOf(app.packageManager).deletePackage("com.example.game")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")))
        waitFor { "com.example.game" !in apps() }
    }

    /** A fresh install outside the meta apps is notified; a meta app's install drops its review request and the others are sent again. */
    @Test fun packageAddedNotifiesOrResendsTheOtherReviewRequests() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // The server copy of the data goes into a fresh temp directory so the policy edit below
        // touches only this test's files.
        val out = java.nio.file.Files.createTempDirectory("rcv-bo")
        // the policy the stand-in serves (a package event may fetch it) names the same meta app
        val data = out.resolve("data").toFile().also { File("stubs/backoffice/data").copyRecursively(it) }
        data.resolve("policy.json").run { writeText(readText().replace("\"_meta_apps\": []", "\"_meta_apps\": [\"com.example.meta\"]")) }
        // Port 0 lets the server take any free port, and the system property points the app at it.
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:" + backoffice.BackOfficeServer.start(0, data.toPath(), out).port())
        knoxWith("""{"_meta_apps":["com.example.meta"]}""")
        call { with(AppDatabase) { usersRepository.insert(UserDetailsEntity(2, "anna", "secret"))
            // The config server and port are changed on a copy of the stored config row.
            appConfigRepository.insertAppConfig(appConfigRepository.getAppConfig().first().copy(main_cfg_path = "bo.test", main_cfg_port = "5001"))
            // Both packages wait for review; the test then shows the meta app's entry dropped and
            // the other one sent.
            reviewReqAppsRepository.addMultipleApps(listOf("com.example.meta", "com.example.other")) } }
        GlobalSharedPreferences.put("SETUP_COMPLETE", true).put("CREDENTIALS_REGISTERED", true)
        Robolectric.buildService(Core::class.java).create()
        fun add(pkg: String) { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
            app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:$pkg"))) }
        add("com.example.game")
        val nm = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // Installing a package outside the meta apps posts a notification.
        waitFor { nm.allNotifications.isNotEmpty() }
        add("com.example.meta")
        val sent = out.resolve("requested-review-apps.log").toFile()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Every pass marks all constraints met on each review-request job so it runs, until the
        // server's log names the other package.
        waitFor { WorkManager.getInstance(app).getWorkInfosByTag("REQUEST_APP_REVIEW_WORK_TAG").get().forEach { driver.setAllConstraintsMet(it.id) }
            sent.exists() && "com.example.other" in sent.readText() }
        // The meta app is absent from what was sent, and the table keeps only the other package.
        assertFalse("com.example.meta" in sent.readText())
        assertEquals(listOf("com.example.other"), call { AppDatabase.reviewReqAppsRepository.getAllAppsForReviewForPayload() })
    }

    @Test fun apkInstallBroadcastReachesTheBackEndsInstall() {
        knoxWith("{}")
        // A 64-byte zero-filled file stands as the package file passed in the extras.
        val apk = File(app.cacheDir, "store.apk").apply { writeBytes(ByteArray(64)) }
        app.sendBroadcast(Intent("com.pelmerio.mdm.ACTION_APK_INSTALL").setPackage(app.packageName)
            .putExtra("com.pelmerio.mdm.EXTRA_APK_PACKAGE_NAME", "com.example.store")
            .putExtra("com.pelmerio.mdm.EXTRA_APK_FULL_PATH", apk.path))
        // Idling the main looper delivers the install broadcast before the status broadcast is
        // awaited.
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { shadowOf(app).broadcastIntents.any { it.action == "com.pelmerio.mdm.ACTION_APK_INSTALL_STATUS" } }
        val status = shadowOf(app).broadcastIntents.last { it.action == "com.pelmerio.mdm.ACTION_APK_INSTALL_STATUS" }
        // The last status broadcast reports success, and exactly one installer session was opened.
        assertTrue(status.getBooleanExtra("com.pelmerio.mdm.EXTRA_STATUS", false))
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun dialerCodeOpensTheApp() {
        // An ordered outgoing-call broadcast carrying the dialer code must start PelmerioActivity.
        app.sendOrderedBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_PHONE_NUMBER, "*#*#82558324#*#*"), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PelmerioActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun captiveAlarmRestoresMobileDataAndTheProxy() {
        // The policy stops mobile data on captive networks and keeps the global proxy on.
        knoxWith("""{"_stop_mobile_data_on_captive_network":true,"_global_proxy_off":false}""")
        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", false)
        val proxy = EnterpriseDeviceManager.getInstance(app).globalProxy
        // Mobile data is switched off and the proxy flag cleared beforehand, so the waits below
        // show that the alarm turned them back on.
        val settings = com.samsung.android.knox.custom.CustomDeviceManager.getInstance().settingsManager.apply { setMobileDataState(false) }
        // An explicit intent reaches ReceiverAlarm without an action.
        app.sendBroadcast(Intent(app, ReceiverAlarm::class.java))
        waitFor { settings.mobileDataState }
        waitFor { proxy.globalProxy != null }
        // After the alarm the Knox global proxy points at the local address and port.
        assertEquals("127.0.0.1:23435", proxy.globalProxy.let { "${it.hostname}:${it.portNumber}" })
        waitFor { GlobalSharedPreferences.getBoolean("IS_GLOBAL_PROXY_ENABLED", false) }
    }
}
