package com.pelmerio.mdm.ui

import android.app.AlarmManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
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
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.receivers.ReceiverAlarm
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.VpnOnDemand
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.pelmerio.mdm.ui.screens.dashboard.buildtype.BuildType
import com.pelmerio.mdm.ui.screens.dashboard.buildtype.buildType
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/** The dashboard's debug, public Wi-Fi, VPN and device-info tiles against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(qualifiers = "h2000dp")
class DashboardTilesTest {
    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val app: PelmerioApp = ApplicationProvider.getApplicationContext()
    private val data = Files.createTempDirectory("tiles3-data").toFile()
    private val out = Files.createTempDirectory("tiles3-bo")
    private lateinit var server: BackOfficeServer
    private lateinit var a: PelmerioActivity

    @Before fun start() = runBlocking {
        org.robolectric.shadows.ShadowLog.stream = System.out; File("stubs/backoffice/data").copyRecursively(data, true)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server = BackOfficeServer.start(0, data.toPath(), out)
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
        AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass"))
        val config = File("stubs/backoffice/data/appconfig.json").readText().replace("\${https_port}", "${server.httpsPort()}")
        AppDatabase.appConfigRepository.insertAppConfig(Gson().fromJson(config.replace(Regex("\\$\\{\\w+}"), "${server.port()}"), AppConfigFromRemote::class.java))
        AppDatabase.policyConfigRepository.insert(Gson().fromJson("""{"_ui_btn_vpn":true,"_ui_btn_public_wifi":true,"_ui_btn_debug_mode":true}""", PolicyConfig::class.java))
        GlobalSharedPreferences.put("SETUP_COMPLETE", true)
        val ctl = Robolectric.buildActivity(PelmerioActivity::class.java)
        ctl.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(cl: ClassLoader, name: String) = runCatching { super.instantiate(cl, name) }.getOrElse { DialogFragment() }
        }
        a = ctl.setup().get(); idle()
    }

    @After fun stop() = server.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(done: () -> Boolean) { repeat(150) { if (!done()) { Thread.sleep(20); idle() } }; assertTrue(done()) }
    private fun top() = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)!!
    private fun details() = runBlocking { AppDatabase.appDetailsRepository.getAppDetails().first()!! }
    private fun status() = runBlocking { AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().first() }
    private fun proxyOn() = GlobalSharedPreferences.getBoolean("IS_GLOBAL_PROXY_ENABLED", false)
    private fun vpnIntent() = generateSequence { shadowOf(app).nextStartedService }.last { it.component?.className == VpnOnDemand::class.java.name }.action

    /** Presses the grid's tile labelled [label]. */
    private fun tile(label: String) {
        fun compose(v: View): ComposeView? = v as? ComposeView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        val root = compose(a.window.decorView)!!.getChildAt(0) as RootForTest
        println("TEXTS " + all(root.semanticsOwner.unmergedRootSemanticsNode).mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }); val n = all(root.semanticsOwner.unmergedRootSemanticsNode).first { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == label } == true }
        generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke(); idle()
    }

    /** C5: a wrong code is refused; the right one stops VPN and proxy and turns debug mode on; a second press turns them back on and queues the policy update. */
    @Test fun debugTileCodeTogglesFiltering() {
        runBlocking { AppDatabaseHelper.updateAppDetails(0x05, "4711") }
        tile("Debug mode")
        val d = top()
        fun press(code: String) { d.v<EditText>(R.id.disable_content_code_field_value).setText(code); d.v<View>(R.id.disable_content_button).performClick(); idle() }
        press("1234")
        waitFor { d.v<TextInputLayout>(R.id.disable_content_code_field).error == "Wrong code" }
        assertFalse(status()?.isDebugModeActive == true)
        press("4711")
        waitFor { status()?.isDebugModeActive == true && details().dKey != "4711" }
        assertEquals("stop", vpnIntent())
        assertFalse(proxyOn())
        waitFor { out.resolve("report.log").toFile().run { exists() && readText().contains(details().dKey!!) } }
        press("")
        waitFor { !status()!!.isDebugModeActive }
        assertTrue(proxyOn())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(WorkMdmUpdatePolicy::class.java.name).get().size)
    }

    /** C6: the walled-garden probe answering "ok" is no captive portal; any other answer is: proxy off, re-check alarm set. */
    @Test fun publicWifiTileChecksForCaptivePortal() {
        tile("Public Wi-Fi")
        waitFor { top().v<View>(R.id.captive_layout_false).visibility == View.VISIBLE }
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertNull(am.peekNextScheduledAlarm())
        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", true)
        data.resolve("alive.txt").writeText("<html>Wi-Fi login</html>")
        a.navController.navigateUp(); idle()
        tile("Public Wi-Fi")
        waitFor { am.peekNextScheduledAlarm() != null }
        assertEquals(ReceiverAlarm::class.java.name, shadowOf(am.peekNextScheduledAlarm()!!.operation).savedIntent.component!!.className)
        assertFalse(proxyOn())
    }

    /** C7: with consent given the VPN tile starts the VPN and keeps it on; with the VPN up it asks, then stops it. */
    @Test fun vpnTileConnectsThenDisconnects() {
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        tile("VPN")
        waitFor { details().vpnAlwaysOn == true }
        assertEquals("start", vpnIntent())
        runBlocking { AppDatabase.runtimeAppStatusRepository.updateVPNState(true) }
        tile("VPN")
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        waitFor { status()?.isVPNActive == false }
        assertEquals("stop", vpnIntent())
    }

    /** C13: the policy tile shows the device and updates the configuration on demand. */
    @Test fun deviceInfoTileShowsDeviceAndUpdatesConfig() {
        tile("Policy")
        val info = top()
        assertEquals(Build.MODEL.uppercase(), info.v<TextView>(R.id.tv_phone_model_value).text)
        info.v<View>(R.id.btn_dash_check_update).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Configuration updated" }
        assertTrue(out.resolve("app-config.log").toFile().exists())
    }

    /** C15: each code sheet refuses a wrong code; the server code opens the server list, the build-type code the build types. */
    @Test fun codeSheetsChangeServerAndBuildType() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.pelmerio.mdm.gt" })
        runBlocking { AppDatabaseHelper.updateAppDetails(0x0A, "1111"); AppDatabaseHelper.updateAppDetails(0x0D, "2222") }
        tile("Policy")
        val info = top()
        fun sheet(code: String): Fragment {
            val s = info.childFragmentManager.fragments.last(); val l = s.requireView() as ViewGroup
            (l.getChildAt(0) as EditText).setText(code); l.getChildAt(1).performClick(); idle(); return s
        }
        info.v<View>(R.id.layout_btn_dash_change_server_action).performClick(); idle()
        val s = sheet("0000")
        waitFor { (s.requireView() as ViewGroup).getChildAt(0).let { (it as EditText).error == "Wrong code" } }
        sheet("1111")
        waitFor { info.childFragmentManager.fragments.lastOrNull()?.tag == "TAG_UPDATE_SERVER" && info.childFragmentManager.fragments.last().view?.findViewById<View>(R.id.rv_locations_list) != null }
        val list = info.childFragmentManager.fragments.last().v<RecyclerView>(R.id.rv_locations_list)
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        waitFor { GlobalSharedPreferences.getString("CURRENT_COUNTRY", "") == "Canada" && details().sKey != "1111" }
        repeat(5) { info.v<View>(R.id.layout_devinfo_server).performClick() }; idle()
        sheet("2222")
        waitFor { info.childFragmentManager.fragments.lastOrNull()?.tag == "TAG_CHANGE_TYPE" && info.childFragmentManager.fragments.last().view?.findViewById<View>(R.id.sp_update_channel) != null }
        info.childFragmentManager.fragments.last().v<Spinner>(R.id.sp_update_channel).setSelection(2); idle()
        waitFor { app.buildType == BuildType.DEV }
    }
}
