package com.pelmerio.mdm.jobs

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import backoffice.BackOfficeServer
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.handlers.ProxyDpm
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.backoffice.workers.HeartbeatManager
import com.pelmerio.mdm.backoffice.workers.makeExpeditedWorkRequest
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import com.pelmerio.mdm.network.tasks.GetConfig
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.nio.file.Path

/** E1 policy update as the code enqueues it, E2 periodic jobs, with WorkManager's test driver and the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProxyDpm::class])
class JobsTest {
    private val app: PelmerioApp = ApplicationProvider.getApplicationContext()
    private lateinit var server: BackOfficeServer
    private lateinit var wm: WorkManager

    @Before fun start() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        wm = WorkManager.getInstance(app)
        server = BackOfficeServer.start(0, Path.of("stubs/backoffice/data"), Path.of("target/workers-backoffice"))
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
    }

    @After fun stop() { server.close(); System.clearProperty("pelmerio.backoffice"); org.koin.core.context.stopKoin() }

    private fun waitFor(done: () -> Boolean) { repeat(1500) { if (!done()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) } } }

    @Test
    fun policyUpdateFetchesStoresAndAppliesThePolicy() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, DevAdminReceiver::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.blocked"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.blocked"; enabled = true } })
        waitFor { app.restrictionsManager != null }
        runBlocking { AppDatabaseHelper.updateAppDetails(0x0C, 0); AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass"))
            GetConfig(10).retrieveMDMClientConfiguration("login", true) }

        val request = makeExpeditedWorkRequest("update_policy_manual")
        wm.enqueue(request)
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(request.id)
        waitFor { wm.getWorkInfoById(request.id).get()!!.state.isFinished }

        val info = wm.getWorkInfoById(request.id).get()!!
        assertEquals(info.outputData.getString("message"), WorkInfo.State.SUCCEEDED, info.state)
        val policy = runBlocking { AppDatabase.policyConfigRepository.getPolicyConfig().first() }!!
        assertEquals("tester", policy.android_proxy_username)
        assertTrue(dpm.isApplicationHidden(admin, "com.example.blocked"))
        assertEquals(23435, ProxyDpm.last!!.port)
        assertTrue(java.io.File("target/workers-backoffice/get-configuration.log").readText().contains("reason=update_policy_manual"))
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
