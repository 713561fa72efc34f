package com.pelmerio.mdm.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentFactory
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import backoffice.BackOfficeServer
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.AppConfigFromRemote
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.pelmerio.mdm.ui.screens.dashboard.BACKOFFICE_ACTION_BROADCAST_UPDATE_GT
import com.pelmerio.mdm.ui.screens.dashboard.DashboardBSFragmentStatus
import com.pelmerio.mdm.ui.screens.dashboard.DashboardFragmentUninstall
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Path

/** The dashboard's tool tiles against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
class DashboardToolsTest {
    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private lateinit var server: BackOfficeServer
    private val out = Path.of("target/dash2-backoffice")

    @Before fun start() = runBlocking {
        server = BackOfficeServer.start(0, Path.of("stubs/backoffice/data"), out)
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
        AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass"))
        val config = File("stubs/backoffice/data/appconfig.json").readText().replace("\${https_port}", "${server.httpsPort()}")
        AppDatabase.appConfigRepository.insertAppConfig(Gson().fromJson(config.replace(Regex("\\$\\{\\w+}"), "${server.port()}"), AppConfigFromRemote::class.java))
    }

    @After fun stop() = server.close()

    private fun waitFor(done: () -> Boolean) { repeat(150) { if (!done()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } } }

    private fun <F : Fragment> host(f: F): F {
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, f).commitNow()
        shadowOf(Looper.getMainLooper()).idle(); return f
    }

    private fun toast(id: Int) = PelmerioApp.instance.getString(id).also { waitFor { ShadowToast.getTextOfLatestToast() == it } }

    /** C4: a wrong code is refused, the server refuses a device it has not approved, the right code starts the uninstall. */
    @Test
    fun uninstallCodeRightAcceptedWrongRefused() = runBlocking {
        AppDatabaseHelper.updateAppDetails(0x03, "4711")
        val u = host(DashboardFragmentUninstall()).binding
        fun press(code: String) { u.etUninstallCode.setText(code); u.btnDashUninstall.performClick() }
        press("1234")
        assertEquals(toast(R.string.code_wrong), ShadowToast.getTextOfLatestToast())
        press("")
        assertEquals(toast(R.string.uninst_permission_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(out.resolve("check-disableable-imei.log").toFile().readText().contains("auth ok"))
        assertFalse(u.llProgressUninstall.isVisible)
        press("4711")
        waitFor { u.llProgressUninstall.isVisible }
        assertTrue(u.llProgressUninstall.isVisible)
    }

    /** C16: the status sheet shows the stored debug-mode and VPN states. */
    @Test
    fun statusSheetShowsStoredStates() = runBlocking {
        AppDatabase.runtimeAppStatusRepository.updateDebugModeState(true)
        val sheet = DashboardBSFragmentStatus()
        sheet.show(Robolectric.buildActivity(PelmerioActivity::class.java).setup().get().supportFragmentManager, null)
        val text = { id: Int -> sheet.view?.findViewById<TextView>(id)?.text.toString() }
        waitFor { text(R.id.tvDebugModeStatusLabel) == "Active" }
        assertEquals("Active", text(R.id.tvDebugModeStatusLabel))
        assertEquals("Inactive", text(R.id.tvVPNStatusLabel))
    }

    /** The dashboard as the launcher opens it once set up (screens not in the build stand as blank fragments). */
    private fun dashboard(): PelmerioActivity {
        GlobalSharedPreferences.put("SETUP_COMPLETE", true)
        val cm = PelmerioApp.instance.getSystemService(android.net.ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val ctl = Robolectric.buildActivity(PelmerioActivity::class.java)
        ctl.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(cl: ClassLoader, name: String) = runCatching { super.instantiate(cl, name) }.getOrElse { DialogFragment() }
        }
        return ctl.setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun PelmerioActivity.click(id: Int) {
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last().requireView().findViewById<View>(id)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** C17: my account's login button opens the login, its policy button asks the app for a policy update. */
    @Test
    fun myAccountOpensLoginAndAsksForPolicyUpdate() {
        GlobalSharedPreferences.put("CREDENTIALS_REGISTERED", true)
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(PelmerioApp.instance)
        val a = dashboard()
        a.navController.navigate(R.id.dashboardFragmentMyAccount); shadowOf(Looper.getMainLooper()).idle()
        a.click(R.id.btn_policy_update)
        assertEquals(BACKOFFICE_ACTION_BROADCAST_UPDATE_GT, shadowOf(PelmerioApp.instance).broadcastIntents.last().action)
        a.click(R.id.btn_credentials)
        assertEquals(R.id.fragmentFilteringLogin, a.navController.currentDestination!!.id)
    }
}
