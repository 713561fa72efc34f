package com.pelmerio.mdm.jobs

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import backoffice.BackOfficeServer
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.handlers.ProxyDpm
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.backoffice.workers.HeartbeatManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import com.pelmerio.mdm.network.tasks.GetConfig
import com.samsung.android.knox.EnterpriseDeviceManager
import com.samsung.android.knox.net.firewall.FirewallRule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

/** The policy update from the boot, on the device owner and Knox back ends, the periodic jobs, with WorkManager's test driver and the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProxyDpm::class])
class JobsTest {
    private val app: PelmerioApp = ApplicationProvider.getApplicationContext()
    private lateinit var server: BackOfficeServer
    private lateinit var wm: WorkManager
    private val driver get() = WorkManagerTestInitHelper.getTestDriver(app)!!
    private val data = Files.createTempDirectory("jobs-bo").toFile().also { File("stubs/backoffice/data").copyRecursively(it, true) }

    @Before fun start() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        wm = WorkManager.getInstance(app)
        server = BackOfficeServer.start(0, data.toPath(), Path.of("target/workers-backoffice"))
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
    }

    @After fun stop() { server.close(); System.clearProperty("pelmerio.backoffice"); org.koin.core.context.stopKoin() }

    private fun waitFor(done: () -> Boolean) { repeat(1500) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } } }

    /** Serves the stand-in's policy with these fields changed (null: left out), then runs the policy update that start() enqueues. */
    private fun serveAndUpdate(vararg fields: Pair<String, Any?>, start: () -> Unit) {
        File(data, "policy.json").writeText(JSONObject(File("stubs/backoffice/data/policy.json").readText())
            .apply { fields.forEach { (k, v) -> if (v == null) remove(k) else put(k, v) } }.toString())
        fun updates() = wm.getWorkInfosByTag(WorkMdmUpdatePolicy::class.java.name).get()
        val before = updates().map { it.id }
        start()
        var id: UUID? = null
        waitFor { updates().firstOrNull { it.id !in before }?.id.also { id = it } != null }
        driver.setAllConstraintsMet(id!!)
        waitFor { wm.getWorkInfoById(id!!).get()!!.state.isFinished }
        val info = wm.getWorkInfoById(id!!).get()!!
        assertEquals(info.outputData.getString("message"), WorkInfo.State.SUCCEEDED, info.state)
    }

    private fun boot() = app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))

    /** The periodic policy refresh, which the boot's delayed start schedules. */
    private fun periodicRefresh() {
        wm.getWorkInfosForUniqueWork("TAG_MDM_DELAY_START_JOB").get().single().id.let { driver.setAllConstraintsMet(it); driver.setInitialDelayMet(it) }
        var job: WorkInfo? = null
        waitFor { wm.getWorkInfosForUniqueWork("TAG_MDM_POLICY_CONFIG_JOB").get().singleOrNull().also { job = it } != null }
        driver.setAllConstraintsMet(job!!.id)
        driver.setPeriodDelayMet(job!!.id)
    }

    private fun loggedIn(functionType: Int) {
        waitFor { app.restrictionsManager != null }
        runBlocking { AppDatabaseHelper.updateAppDetails(0x0C, functionType); app.updateRestrictionManager(); AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass"))
            GetConfig(10).retrieveMDMClientConfiguration("login", true) }
    }

    @Test
    fun policyUpdateFetchesStoresAndAppliesThePolicy() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, DevAdminReceiver::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.blocked"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.blocked"; enabled = true } })
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        loggedIn(0)
        val um = app.getSystemService(UserManager::class.java)!!
        val restrictions = listOf(UserManager.DISALLOW_DEBUGGING_FEATURES, UserManager.DISALLOW_FACTORY_RESET, UserManager.DISALLOW_ADD_USER, UserManager.DISALLOW_CONFIG_WIFI)

        serveAndUpdate("allow_adb" to false, "_allow_factory_reset" to false, "_allow_multi_user" to false, "_state_wifi" to false) { boot() }
        val policy = runBlocking { AppDatabase.policyConfigRepository.getPolicyConfig().first() }!!
        assertEquals("tester", policy.android_proxy_username)
        assertTrue(dpm.isApplicationHidden(admin, "com.example.blocked"))
        assertEquals(23435, ProxyDpm.last!!.port)
        assertTrue(File("target/workers-backoffice/get-configuration.log").readText().contains("reason=device_boot"))
        assertEquals(listOf(true, true, true, true), restrictions.map { um.hasUserRestriction(it) })

        // the second policy leaves out the multi-user setting: adding users stays barred
        serveAndUpdate("allow_adb" to true, "_allow_factory_reset" to true, "_allow_multi_user" to null, "_state_wifi" to true) { periodicRefresh() }
        assertEquals(listOf(false, false, true, false), restrictions.map { um.hasUserRestriction(it) })
    }

    @Test
    fun knoxPolicyUpdatesApplyRestrictionsAndFirewall() {
        loggedIn(1)
        val knox = EnterpriseDeviceManager.getInstance(app)
        fun state() = with(knox.restrictionPolicy) { listOf(isUsbDebuggingEnabled, isFactoryResetAllowed, knox.wifiPolicy.isWifiStateChangeAllowed) }
        serveAndUpdate("allow_adb" to false, "_allow_factory_reset" to false, "_state_wifi" to false, "_firerules" to true,
            "_fireredirect" to JSONArray(listOf("*|*|127.0.0.1|33435|com.example.browser|*|*")), "_fireproxy_apps" to JSONArray(listOf("com.example.chat"))) { boot() }
        assertEquals(listOf(false, false, false), state())
        assertTrue(knox.firewall.isFirewallEnabled)
        val redirects = knox.firewall.getRules(15, FirewallRule.Status.ENABLED).filter { it.ruleType == FirewallRule.RuleType.REDIRECT }
        assertEquals(listOf("com.example.browser", "com.example.chat"), redirects.map { it.application.packageName }.sorted())
        assertTrue(redirects.all { it.targetPortNumber == "33435" })

        // the second policy leaves out the factory-reset setting: it stays barred
        serveAndUpdate("allow_adb" to true, "_allow_factory_reset" to null, "_state_wifi" to true, "_firerules" to false) { periodicRefresh() }
        assertEquals(listOf(true, false, true), state())
        assertFalse(knox.firewall.isFirewallEnabled)
        assertTrue(knox.firewall.getRules(15, FirewallRule.Status.DISABLED).isEmpty())
    }

    @Test
    fun delayedStartSchedulesThePeriodicJobs() {
        HeartbeatManager().initScheduler(0)
        val start = wm.getWorkInfosForUniqueWork("TAG_MDM_DELAY_START_JOB").get().single()
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(start.id)
        val jobs = listOf("STOP_REPORT", "CONFIGURATION", "POLICY_CONFIG", "REPORT", "UPDATE").map { "TAG_MDM_CLIENT_${it}_JOB".replace("CLIENT_POLICY", "POLICY") }
        waitFor { jobs.all { wm.getWorkInfosForUniqueWork(it).get().isNotEmpty() } }
        jobs.forEach { assertEquals(it, WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(it).get().single().state) }
        assertTrue(wm.getWorkInfosForUniqueWork("TAG_MDM_PRESENCE_START_JOB").get().isEmpty())
    }
}
