/*
 * Checks each restriction back end that the app builds from the stored function type. The casts
 * show that type 0 yields GManager acting on DevicePolicyManager, type 1 yields KManager acting on
 * the Knox objects, and type 2 yields LManager acting on LGMDMManager. ProxyDpm replaces
 * Robolectric's DevicePolicyManager shadow so that the global proxy, global settings and CA
 * certificates set through it can be read back. Further tests check the Knox licence result posted
 * on RxBus and the device-admin enabled broadcast.
 */
package com.pelmerio.mdm.backoffice.handlers

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ProxyInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lge.mdm.LGMDMManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.RxBus
import com.pelmerio.mdm.backoffice.RxEvent
import com.pelmerio.mdm.backoffice.enums.*
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.ManagedApp
import com.samsung.android.knox.EnterpriseDeviceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

/** Keeps the global proxy and the CA certificates and writes the global settings, which Robolectric's DevicePolicyManager drops. */
@Implements(DevicePolicyManager::class)
class ProxyDpm : ShadowDevicePolicyManager() {
    /**
     * Keeps the last proxy passed in, or null when it is cleared, for the tests to read from the
     * companion.
     */
    @Implementation fun setRecommendedGlobalProxy(admin: ComponentName, proxy: ProxyInfo?) { last = proxy }
    @Implementation fun setGlobalSetting(admin: ComponentName, setting: String, value: String?) {
        // Writes straight into Settings.Global so the value can be read back through the content
        // resolver.
        android.provider.Settings.Global.putString(org.robolectric.RuntimeEnvironment.getApplication().contentResolver, setting, value) }
    /**
     * Certificates are stored as List<Byte> because arrays compare by identity; lists make the set
     * and the lookup below compare by content.
     */
    @Implementation fun installCaCert(admin: ComponentName?, cert: ByteArray) = caCerts.add(cert.toList())
    @Implementation fun hasCaCertInstalled(admin: ComponentName?, cert: ByteArray) = cert.toList() in caCerts
    /**
     * The companion state is shared by every shadow instance and is not reset between tests here.
     */
    companion object { var last: ProxyInfo? = null; val caCerts = mutableSetOf<List<Byte>>() }
}

/** The Knox, device-owner and LG restrictions, device admin and the Knox licence through the back end the app builds for the stored function type. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProxyDpm::class])
class RestrictionsTest {
    private val app: PelmerioApp = ApplicationProvider.getApplicationContext()

    @After fun stop() { stopKoin() }

    /** Off the main thread while the main looper turns (the managers post to Dispatchers.Main). */
    private fun <T> call(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { d.await() }
    }

    /**
     * Stores the function type, rebuilds the manager from it, and returns the application's new
     * instance; the caller casts it to the expected back end.
     */
    private fun backEnd(type: Int): RestrictionsManager {
        while (app.restrictionsManager == null) Thread.sleep(10)
        call { AppDatabaseHelper.updateAppDetails(0x0C, type); app.updateRestrictionManager() }
        return PelmerioApp.instance.restrictionsManager!!
    }

    /**
     * These packages are installed without an ApplicationInfo.
     */
    private fun install(vararg pkgs: String) = pkgs.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }

    @Test fun deviceOwner() {
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, DevAdminReceiver::class.java)
        // The device owner is set before the back end is built, so GManager reports API
        // permission.
        shadowOf(dpm).setDeviceOwner(admin)
        install("com.a", "com.b", "com.whatsapp")
        val r = backEnd(0)
        val g = r.helper as GManager
        assertTrue(g.apiPermissionState)
        // false hides com.a and true leaves com.b visible, and the disabled-apps flow then lists
        // only com.a.
        call { r.setPackageState(listOf(ManagedApp("com.a", false), ManagedApp("com.b", true)), null) }
        assertTrue(dpm.isApplicationHidden(admin, "com.a"))
        assertFalse(dpm.isApplicationHidden(admin, "com.b"))
        assertEquals(listOf("com.a"), call { g.allDisabledApps.first() })
        // A false install state blocks uninstalling the package.
        call { r.setPackageInstallState(listOf(ManagedApp("com.b", false))) }
        assertTrue(dpm.isUninstallBlocked(admin, "com.b"))
        // With the package in the second list it is suspended; moving it to the first list lifts
        // the suspension.
        g.enforceAppExecution(emptyList(), listOf("com.whatsapp"))
        assertTrue(dpm.isPackageSuspended(admin, "com.whatsapp"))
        g.enforceAppExecution(listOf("com.whatsapp"), emptyList())
        assertFalse(dpm.isPackageSuspended(admin, "com.whatsapp"))
        // ENABLED sets the recommended proxy to the local address, and DISABLED passes null, which
        // clears it.
        call { g.setProxyState(Restriction.ENABLED, false, 0) }
        assertEquals("127.0.0.1:23435", ProxyDpm.last!!.let { "${it.host}:${it.port}" })
        call { g.setProxyState(Restriction.DISABLED, false, 0) }
        assertNull(ProxyDpm.last)
    }

    @Test fun knox() {
        val r = backEnd(1)
        val k = r.helper as KManager
        val policy = EnterpriseDeviceManager.getInstance(app).applicationPolicy
        // The app's own package is skipped, the ones after it still change
        call { r.setPackageState(listOf(ManagedApp(app.packageName, false), ManagedApp("com.a", false)), null) }
        assertEquals(listOf("com.a"), call { k.allDisabledApps.first() })
        k.enforceAppExecution(emptyList(), listOf("com.whatsapp"))
        // Knox keeps the blocked package on its prevent-start blacklist, and the reverse call
        // empties that list.
        assertEquals(listOf("com.whatsapp"), policy.packagesFromPreventStartBlackList)
        k.enforceAppExecution(listOf("com.whatsapp"), emptyList())
        assertTrue(policy.packagesFromPreventStartBlackList.isEmpty())
        val proxy = EnterpriseDeviceManager.getInstance(app).globalProxy
        call { k.setProxyState(Restriction.ENABLED, false, 0) }
        assertEquals("127.0.0.1:23435", proxy.globalProxy.let { "${it.hostname}:${it.portNumber}" })
        call { k.setProxyState(Restriction.DISABLED, false, 0) }
        assertNull(proxy.globalProxy)
        // uninstall leaves the device admin removable
        EnterpriseDeviceManager.getInstance(app).setAdminRemovable(false)
        call { k.removeDefaultRestrictions(null) }
        assertTrue(EnterpriseDeviceManager.getInstance(app).adminRemovable)
    }

    @Test fun lg() {
        val l = backEnd(2).helper as LManager
        // In LG's map, ENABLED on ADB is stored as usbDebugging false and DISABLED on Wi-Fi as
        // wifi true.
        l.setADBState(Restriction.ENABLED)
        l.setWifiState(Restriction.DISABLED)
        @Suppress("UNCHECKED_CAST")
        val allowed = LGMDMManager::class.java.getDeclaredField("allowed").apply { isAccessible = true }.get(LGMDMManager.getInstance()) as Map<String, Boolean>
        assertEquals(false, allowed["usbDebugging"])
        assertEquals(true, allowed["wifi"])
    }

    @Test fun knoxLicenceRefused() {
        val got = mutableListOf<RxEvent.ReturnKnoxActivationResult>()
        // The subscription exists before activation starts, so no result event is missed.
        val sub = RxBus.listen(RxEvent.ReturnKnoxActivationResult::class.java).subscribe { got.add(it as RxEvent.ReturnKnoxActivationResult) }
        call { Helper().activateKnox() }
        // Idling the main looper delivers any event posted to the main thread before the
        // subscription is disposed.
        shadowOf(Looper.getMainLooper()).idle()
        sub.dispose()
        // Exactly one event arrives: a Knox Enterprise licence failure with code 201.
        assertEquals(listOf(RxEvent.ReturnKnoxActivationResult(LicenseType.KnoxEnterpriseLicense, LicenseResult.Failure, 201)), got)
    }

    @Test fun adminEnabled() {
        val admin = ComponentName(app, DevAdminReceiver::class.java)
        // The receiver's instance is already set without any broadcast, and its component names
        // DevAdminReceiver.
        assertEquals(admin, DevAdminReceiver.instance!!.componentName)
        val enable = Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED)
        // Exactly one manifest receiver answers the device-admin enabled action, and it is
        // DevAdminReceiver.
        assertEquals(admin.className, app.packageManager.queryBroadcastReceivers(Intent(enable).setPackage(app.packageName), 0).single().activityInfo.name)
        DevAdminReceiver().onReceive(app, enable)
        var done = false
        // Polls up to 200 times, 10 ms apart; the safe call treats a missing setup row as not
        // done.
        repeat(200) { if (!done) { done = call { AppDatabase.setupSettingsRepository.getSetupSettings().first() }?.device_admin == true; Thread.sleep(10) } }
        assertTrue(done)
    }
}
