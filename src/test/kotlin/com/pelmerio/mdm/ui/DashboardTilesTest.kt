/*
 * Exercises the dashboard's tiles under Robolectric against a local back-office server, with the
 * device policy manager shadowed by ProxyDpm. Setup clears the server's output directory and
 * copies the stub data to target/tiles-data, so tests can edit files without touching the stubs.
 * It then starts the server and stores a user, the app config with its placeholders filled in, a
 * small policy and the setup-complete flag before opening the activity. Each test taps a tile
 * through the Compose semantics tree with tile(). It then polls with waitFor against the database,
 * the preferences, the started services or the server's output files.
 */
package com.pelmerio.mdm.ui

import android.app.AlarmManager
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.node.*
import androidx.compose.ui.semantics.*
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.*
import androidx.work.*
import androidx.work.testing.*
import backoffice.*
import com.google.android.material.textfield.*
import com.google.gson.*
import com.pelmerio.mdm.*
import com.pelmerio.mdm.db.*
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.jobs.*
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.*
import com.pelmerio.mdm.ui.screens.dashboard.buildtype.*
import goldzweigapps.com.core.preferences.GlobalSharedPreferences as Prefs
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.*

/** Dashboard tiles against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp", shadows = [com.pelmerio.mdm.backoffice.handlers.ProxyDpm::class])
class DashboardTilesTest {
    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val app get() = PelmerioApp.instance
    private val data = File("target/tiles-data")
    private val out = File("target/tiles-bo")
    private lateinit var server: BackOfficeServer
    private lateinit var a: PelmerioActivity

    @Before fun start() = runBlocking {
        // Output is wiped and the data copied again with overwrite on, so each test sees empty
        // logs and unedited stub files.
        out.deleteRecursively(); File("stubs/backoffice/data").copyRecursively(data, true)
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server = BackOfficeServer.start(0, data.toPath(), out.toPath())
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
        AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass"))
        // Every ${name} placeholder becomes the HTTP port whatever its name; for example, with the
        // server on port 51234, both ${port} and ${https_port} become 51234.
        val config = data.resolve("appconfig.json").readText().replace(Regex("\\$\\{\\w+}"), "${server.port()}")
        AppDatabase.appConfigRepository.insertAppConfig(Gson().fromJson(config, AppConfigFromRemote::class.java))
        // Only the VPN tile flag and a debug log level are given; all other policy fields are left
        // out of the JSON.
        AppDatabase.policyConfigRepository.insert(Gson().fromJson("""{"_ui_btn_vpn":true,"_debug_log":"warning"}""", PolicyConfig::class.java))
        Prefs.put("SETUP_COMPLETE", true)
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // The activity is built after SETUP_COMPLETE is stored, so it opens on the dashboard.
        a = Robolectric.buildActivity(PelmerioActivity::class.java).setup().get(); idle()
    }

    @After fun stop() = server.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    // Runs no queued work; it takes n turns of 20 ms, with 150 by default, so about 3 s before it
    // asserts.
    private fun waitFor(n: Int = 150, done: () -> Boolean) { repeat(n) { if (!done()) { Thread.sleep(20); idle() } }; assertTrue(done()) }
    // With no argument, returns the top screen of the nav host. Given a fragment, returns that
    // fragment's own last child, as used for sheets opened from device info.
    private fun top(f: Fragment = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!) = f.childFragmentManager.fragments.last()
    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)!!
    // Fails with a null assertion if no app details row exists.
    private fun ad() = runBlocking { AppDatabase.appDetailsRepository.getAppDetails().first()!! }
    // May return null when no runtime status row exists yet, which is why the callers compare with
    // == true or == false.
    private fun st() = runBlocking { AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().first() }
    private fun proxyOn() = Prefs.getBoolean("IS_GLOBAL_PROXY_ENABLED", false)
    // Drains every started service intent and returns the action of the last one aimed at
    // VpnOnDemand. The queue is consumed, so a later call sees only newer starts, and last throws
    // if none matches.
    private fun vpn() = generateSequence { shadowOf(app).nextStartedService }.last { it.component!!.className.endsWith("VpnOnDemand") }.action

    private fun tile(label: String) {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Matches only clickable nodes whose text equals label, invokes the first match's click
        // action, and drains the looper.
        all((top().v<ViewGroup>(R.id.compose_view).getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode).first { n -> OnClick in n.config
            && n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }.config[OnClick].action!!(); idle()
    }

    /** The logs tile uploads the log; the certificates tile shows an empty list's error, lists the stand-in's certificate, downloads it and installs it as a CA certificate. */
    @Test fun logsAndCertificatesTiles() {
        // The log upload path points at the server's HTTPS port, so the default SSL socket factory
        // is switched to the server's context below.
        runBlocking { AppDatabase.appConfigRepository.insertAppConfig(AppDatabaseHelper.getAppConfig().copy(logs_upload_path = "https://127.0.0.1:${server.httpsPort()}/logs/upload")) }
        File(com.pelmerio.mdm.backoffice.LLog.pathToLogFiles, com.pelmerio.mdm.backoffice.LLog.LogFileName).writeText("a log line")
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().socketFactory)
        // Up to 1000 turns, about 20 s, for the upload to arrive as a file holding exactly the log
        // text.
        tile("Send logs"); waitFor(1000) { out.resolve("logs").listFiles()?.any { it.readText() == "a log line" } == true }
        // The certificate file is removed so the first tap gets an empty list; it is written back
        // before the second tap.
        val crt = data.resolve("files/dl/mdm/${app.packageName}/ssl/test-ca.crt"); val pem = crt.readText(); crt.delete()
        tile("SSL certificate") // an empty list: its message in the snackbar
        waitFor { ArrayList<View>().also { top().requireView().findViewsWithText(it, app.getString(R.string.parse_or_empty_fail), View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty() }
        crt.writeText(pem); tile("SSL certificate")
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Certificate downloads are queued work tagged TYPE_CERTIFICATE. Their constraints are
        // released each turn until the cached copy matches the server's file.
        waitFor(1000) { WorkManager.getInstance(app).getWorkInfosByTag("TYPE_CERTIFICATE").get().forEach { driver.setAllConstraintsMet(it.id) }
            File(app.cacheDir, "test-ca.crt").let { it.exists() && it.readText() == data.resolve("files/dl/mdm/${app.packageName}/ssl/test-ca.crt").readText() } }
        // The DER bytes of the same certificate, used to ask the policy manager whether it holds
        // it as a CA certificate.
        val der = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(crt.inputStream()).encoded
        waitFor { app.getSystemService(android.app.admin.DevicePolicyManager::class.java)!!.hasCaCertInstalled(null, der) }
    }

    /** Wrong code refused; the right one stops VPN and proxy; a second press re-arms them. */
    @Test fun debugTile() {
        // Stores 4711 as the code that the debug sheet accepts.
        runBlocking { AppDatabaseHelper.updateAppDetails(0x05, "4711") }
        tile("Debug mode")
        val d = top()
        fun press(c: String) { d.v<EditText>(R.id.disable_content_code_field_value).setText(c); d.v<View>(R.id.disable_content_button).performClick(); idle() }
        press("1234"); waitFor { d.v<TextInputLayout>(R.id.disable_content_code_field).error == "Wrong code" }
        // The accepted code turns debug mode on, changes the stored key away from 4711, and turns
        // the global proxy off.
        press("4711"); waitFor { st()?.isDebugModeActive == true && ad().dKey != "4711" && !proxyOn() }
        assertEquals("stop", vpn())
        // An empty code while debug mode is on turns it off again and re-enables the proxy.
        press(""); waitFor { st()?.isDebugModeActive == false && proxyOn() }
        // not run here: the policy update (JobsTest)
        waitFor { WorkManager.getInstance(app).getWorkInfosByTag(WorkMdmUpdatePolicy::class.java.name).get().size == 1 }
    }

    /** Probe "ok" is no captive portal; another answer is: proxy off, re-check alarm. */
    @Test fun publicWifiTile() {
        // The unedited alive.txt answer counts as no captive portal.
        tile("Public Wi-Fi"); waitFor { top().v<View>(R.id.captive_layout_false).isShown }
        Prefs.put("IS_GLOBAL_PROXY_ENABLED", true)
        // Any other probe body counts as a captive portal.
        data.resolve("alive.txt").writeText("<html>Wi-Fi login</html>")
        // Leaves the screen and taps the tile again so the probe runs again with the new answer.
        a.navController.navigateUp(); idle(); tile("Public Wi-Fi")
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        // peek: getNextScheduledAlarm() removes it
        waitFor { am.peekNextScheduledAlarm() != null && !proxyOn() }
        // The scheduled re-check must target a receiver whose class name ends in ReceiverAlarm.
        assertTrue(shadowOf(am.peekNextScheduledAlarm()!!.operation).savedIntent.component!!.className.endsWith("ReceiverAlarm"))
    }

    /** With consent the tile starts the VPN; with the VPN up it asks, then stops it. */
    @Test fun vpnTile() {
        // A null prepare result means VPN consent is already granted, so the tile can start the
        // VPN without the system consent screen.
        ShadowVpnService.setPrepareResult(null)
        tile("VPN"); waitFor { ad().vpnAlwaysOn == true }
        assertEquals("start", vpn())
        // Marks the VPN as up in the database so that the next tap asks before stopping it.
        runBlocking { AppDatabase.runtimeAppStatusRepository.updateVPNState(true) }
        tile("VPN"); waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(-1).performClick()
        // Confirming the dialog with button -1, the positive button, must mark the VPN down and
        // send a stop action.
        waitFor { st()?.isVPNActive == false }
        assertEquals("stop", vpn())
    }

    /** The device shown; the configuration button updates the configuration (the update check and the channel: CommonScreensTest.updateFoundAndDownloaded). */
    @Test fun policyTile() {
        tile("Policy")
        // The phone model is shown in upper case.
        assertEquals(android.os.Build.MODEL.uppercase(), top().v<TextView>(R.id.tv_phone_model_value).text)
        top().v<TextView>(R.id.btn_dash_check_update).also { assertEquals(app.getString(R.string.label_update_config), "${it.text}") }.performClick()
        // The end of the configuration update is checked by its toast text.
        waitFor { ShadowToast.getTextOfLatestToast() == "Configuration updated" }
    }

    /** The code sheets open the server change and the build-type change. */
    @Test fun codeSheets() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.pelmerio.mdm.gt" })
        // Stores 1111 as the code the server-change sheet accepts.
        runBlocking { AppDatabaseHelper.updateAppDetails(0x0A, "1111") }
        tile("Policy")
        val info = top()
        // The code sheet's first child is the code field and its second is the confirm button.
        fun sheet(code: String) = (top(info).requireView() as ViewGroup).run { (getChildAt(0) as EditText).setText(code); getChildAt(1).performClick(); idle() }
        // Waits until the sheet opened over device info contains the view, then returns it.
        fun <T : View> shown(id: Int): T { waitFor { top(info).view?.findViewById<View>(id) != null }; return top(info).v(id) }
        info.v<View>(R.id.layout_btn_dash_change_server_action).performClick(); idle(); sheet("1111")
        val list = shown<RecyclerView>(R.id.rv_locations_list).also { idle() } // laid out by the sheet, below its title
        // Position 1 of the location list is the one whose choice stores Canada as CURRENT_COUNTRY
        // below.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // The choice must be stored and also reported to the server, which writes report.log.
        waitFor { Prefs.getString("CURRENT_COUNTRY", "") == "Canada" && out.resolve("report.log").exists() }
        // Five clicks on the server row open the build-type code sheet, which is given the stored
        // btKey.
        repeat(5) { info.v<View>(R.id.layout_devinfo_server).performClick() }; idle(); sheet(ad().btKey!!)
        val sp = shown<Spinner>(R.id.sp_update_channel)
        // The selection is set again each turn until the app's build type reads DEV, in case the
        // spinner is re-bound after it first shows.
        waitFor { sp.setSelection(BuildType.DEV.spinnerPosition); idle(); app.buildType == BuildType.DEV }
    }
}
