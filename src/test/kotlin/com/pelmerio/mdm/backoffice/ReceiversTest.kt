package com.pelmerio.mdm.backoffice

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.receivers.ReceiverAlarm
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.samsung.android.knox.EnterpriseDeviceManager
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** E4-E6, E11, E12: the receivers as Android delivers their broadcasts, on the Knox back end. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app: PelmerioApp = ApplicationProvider.getApplicationContext()

    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private fun <T> call(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { d.await() }
    }

    private fun knoxWith(policy: String) {
        while (app.restrictionsManager == null) Thread.sleep(10)
        call { AppDatabaseHelper.updateAppDetails(0x0C, 1); app.updateRestrictionManager()
            AppDatabase.policyConfigRepository.insert(Gson().fromJson(policy, PolicyConfig::class.java)) }
    }

    private fun waitFor(check: () -> Boolean) {
        repeat(500) { if (check()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        fail("timed out")
    }

    @Test fun apkInstallBroadcastReachesTheBackEndsInstall() {
        knoxWith("{}")
        val apk = File(app.cacheDir, "store.apk").apply { writeBytes(ByteArray(64)) }
        app.sendBroadcast(Intent("com.pelmerio.mdm.ACTION_APK_INSTALL").setPackage(app.packageName)
            .putExtra("com.pelmerio.mdm.EXTRA_APK_PACKAGE_NAME", "com.example.store")
            .putExtra("com.pelmerio.mdm.EXTRA_APK_FULL_PATH", apk.path))
        shadowOf(Looper.getMainLooper()).idle()
        waitFor { shadowOf(app).broadcastIntents.any { it.action == "com.pelmerio.mdm.ACTION_APK_INSTALL_STATUS" } }
        val status = shadowOf(app).broadcastIntents.last { it.action == "com.pelmerio.mdm.ACTION_APK_INSTALL_STATUS" }
        assertTrue(status.getBooleanExtra("com.pelmerio.mdm.EXTRA_STATUS", false))
        assertEquals("com.example.store", status.getStringExtra("com.pelmerio.mdm.EXTRA_APK_PACKAGE_NAME"))
        assertEquals(1, app.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun dialerCodeOpensTheApp() {
        app.sendOrderedBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_PHONE_NUMBER, "*#*#82558324#*#*"), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PelmerioActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        app.sendOrderedBroadcast(Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.packageName)
            .putExtra(Intent.EXTRA_PHONE_NUMBER, "*65+323674*"), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun captiveAlarmRestoresTheProxy() {
        knoxWith("""{"_stop_mobile_data_on_captive_network":true,"_global_proxy_off":false}""")
        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", false)
        val proxy = EnterpriseDeviceManager.getInstance(app).globalProxy
        assertNull(proxy.globalProxy)
        app.sendBroadcast(Intent(app, ReceiverAlarm::class.java))
        waitFor { proxy.globalProxy != null }
        assertEquals("127.0.0.1:23435", proxy.globalProxy.let { "${it.hostname}:${it.portNumber}" })
        waitFor { GlobalSharedPreferences.getBoolean("IS_GLOBAL_PROXY_ENABLED", false) }
    }
}
