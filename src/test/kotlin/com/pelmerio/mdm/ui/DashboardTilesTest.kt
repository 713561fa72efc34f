package com.pelmerio.mdm.ui

import android.app.AlarmManager
import android.content.pm.PackageInfo
import android.net.*
import android.os.*
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.*
import androidx.fragment.app.*
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import backoffice.BackOfficeServer
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.receivers.ReceiverAlarm
import com.pelmerio.mdm.db.*
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.pelmerio.mdm.ui.screens.dashboard.buildtype.*
import goldzweigapps.com.core.preferences.GlobalSharedPreferences as Prefs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.*
import java.io.File

/** The dashboard's debug, public Wi-Fi, VPN and policy tiles against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DashboardTilesTest {
    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val app: PelmerioApp = ApplicationProvider.getApplicationContext()
    private val data = File("target/tiles-data")
    private val out = File("target/tiles-bo")
    private lateinit var server: BackOfficeServer
    private lateinit var a: PelmerioActivity

    @Before fun start() = runBlocking {
        out.deleteRecursively(); File("stubs/backoffice/data").copyRecursively(data, true)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server = BackOfficeServer.start(0, data.toPath(), out.toPath())
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
        AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass"))
        val config = data.resolve("appconfig.json").readText().replace(Regex("\\$\\{\\w+}"), "${server.port()}")
        AppDatabase.appConfigRepository.insertAppConfig(Gson().fromJson(config, AppConfigFromRemote::class.java))
        AppDatabase.policyConfigRepository.insert(Gson().fromJson("""{"_ui_btn_vpn":true,"_ui_btn_public_wifi":true,"_ui_btn_debug_mode":true}""", PolicyConfig::class.java))
        Prefs.put("SETUP_COMPLETE", true)
        val ctl = Robolectric.buildActivity(PelmerioActivity::class.java)
        ctl.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(cl: ClassLoader, name: String) = runCatching { super.instantiate(cl, name) }.getOrElse { DialogFragment() }
        }
        a = ctl.setup().get(); idle()
    }

    @After fun stop() = server.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(done: () -> Boolean) { repeat(150) { if (!done()) { Thread.sleep(20); idle() } }; assertTrue(done()) }
    private fun top(f: Fragment = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!) = f.childFragmentManager.fragments.last()
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)!!
    private fun details() = runBlocking { AppDatabase.appDetailsRepository.getAppDetails().first()!! }
    private fun status() = runBlocking { AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().first() }
    private fun proxyOn() = Prefs.getBoolean("IS_GLOBAL_PROXY_ENABLED", false)
    private fun vpn() = generateSequence { shadowOf(app).nextStartedService }.last { it.component!!.className.endsWith("VpnOnDemand") }.action

    private fun tile(label: String) {
        fun compose(v: View): ComposeView? = v as? ComposeView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        val root = (compose(a.window.decorView)!!.getChildAt(0) as RootForTest).semanticsOwner.unmergedRootSemanticsNode
        val n = all(root).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!(); idle()
    }

    /** C5: a wrong code is refused, the right one stops VPN and proxy for debug mode; a second press re-arms them. */
    @Test fun debugTileCodeTogglesFiltering() {
        runBlocking { AppDatabaseHelper.updateAppDetails(0x05, "4711") }
        tile("Debug mode")
        val d = top()
        fun press(code: String) { d.v<EditText>(R.id.disable_content_code_field_value).setText(code); d.v<View>(R.id.disable_content_button).performClick(); idle() }
        press("1234")
        waitFor { d.v<com.google.android.material.textfield.TextInputLayout>(R.id.disable_content_code_field).error == "Wrong code" }
        press("4711")
        waitFor { status()?.isDebugModeActive == true && details().dKey != "4711" }
        assertEquals("stop", vpn())
        assertFalse(proxyOn())
        waitFor { out.resolve("report.log").run { exists() && readText().contains(details().dKey!!) } }
        press("")
        waitFor { status()?.isDebugModeActive == false }
        assertTrue(proxyOn())
        // queued, not run: the policy update itself is E1 (JobsTest)
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(WorkMdmUpdatePolicy::class.java.name).get().size)
    }

    /** C6: the walled-garden probe answering "ok" is no captive portal; another answer is: proxy off, re-check alarm set. */
    @Test fun publicWifiTileChecksForCaptivePortal() {
        tile("Public Wi-Fi")
        waitFor { top().v<View>(R.id.captive_layout_false).isShown }
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertNull(am.peekNextScheduledAlarm())
        Prefs.put("IS_GLOBAL_PROXY_ENABLED", true)
        data.resolve("alive.txt").writeText("<html>Wi-Fi login</html>")
        a.navController.navigateUp(); idle()
        tile("Public Wi-Fi")
        // peek: getNextScheduledAlarm() takes the alarm off the shadow's list
        waitFor { am.peekNextScheduledAlarm() != null }
        assertEquals(ReceiverAlarm::class.java.name, shadowOf(am.peekNextScheduledAlarm()!!.operation).savedIntent.component!!.className)
        assertFalse(proxyOn())
    }

    /** C7: with consent given the VPN tile starts the VPN and keeps it on; with the VPN up it asks, then stops it. */
    @Test fun vpnTileConnectsThenDisconnects() {
        ShadowVpnService.setPrepareResult(null)
        tile("VPN")
        waitFor { details().vpnAlwaysOn == true }
        assertEquals("start", vpn())
        runBlocking { AppDatabase.runtimeAppStatusRepository.updateVPNState(true) }
        tile("VPN")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { status()?.isVPNActive == false }
        assertEquals("stop", vpn())
    }

    /** C13: the policy tile shows the device and fetches the client configuration on demand. */
    @Test fun policyTileShowsDeviceAndUpdatesConfig() {
        tile("Policy")
        assertEquals(Build.MODEL.uppercase(), top().v<TextView>(R.id.tv_phone_model_value).text)
        top().v<View>(R.id.btn_dash_check_update).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Configuration updated" }
        assertTrue(out.resolve("app-config.log").exists())
    }

    /** C15: the code sheets refuse a wrong code; the server code opens the server list, the build-type code the build types. */
    @Test fun codeSheetsChangeServerAndBuildType() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.pelmerio.mdm.gt" })
        runBlocking { AppDatabaseHelper.updateAppDetails(0x0A, "1111") }
        tile("Policy")
        val info = top()
        fun sheet(code: String) = (top(info).requireView() as ViewGroup).run { (getChildAt(0) as EditText).setText(code); getChildAt(1).performClick(); idle(); getChildAt(0) as EditText }
        fun <T : View> shown(id: Int): T { waitFor { top(info).view?.findViewById<View>(id) != null }; return top(info).v(id) }
        info.v<View>(R.id.layout_btn_dash_change_server_action).performClick(); idle()
        val field = sheet("0000")
        waitFor { field.error == "Wrong code" }
        sheet("1111")
        val list = shown<RecyclerView>(R.id.rv_locations_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { Prefs.getString("CURRENT_COUNTRY", "") == "Canada" }
        waitFor { details().sKey != "1111" && out.resolve("report.log").exists() }
        repeat(5) { info.v<View>(R.id.layout_devinfo_server).performClick() }; idle()
        sheet(details().btKey!!)
        val sp = shown<Spinner>(R.id.sp_update_channel)
        waitFor { sp.setSelection(BuildType.DEV.spinnerPosition); idle(); app.buildType == BuildType.DEV }
    }
}
