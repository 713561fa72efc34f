/*
 * Checks the dashboard grid, its menu screens, and the cloud-message and notification entry points
 * under Robolectric with native graphics, against a local back-office server. The server reads a
 * temp copy of the stub data, so tests can edit files such as policy.json, and writes its logs
 * under target/dash2-backoffice. Setup stores a user and the app config with both ports filled in.
 * dashboard() marks setup complete, gives the network internet capability and opens the activity.
 * menu, tile and click each act and drain the main looper, and top returns the screen then on top.
 * This class's waitFor never asserts, so the tests assert after it.
 */
package com.pelmerio.mdm.ui

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import com.pelmerio.mdm.db.entities.PolicyConfig
import org.robolectric.annotation.Config
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import android.view.View
import android.widget.TextView
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.wifi.WifiManager
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.job
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions.OnClick
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import backoffice.BackOfficeServer
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.workers.NotificationsManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.AppConfigFromRemote
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.pelmerio.mdm.ui.screens.dashboard.DashboardFragmentUninstall
import kotlinx.coroutines.flow.first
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Path

/** The dashboard's tool tiles and its menu's screens against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
class DashboardToolsTest {
    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private lateinit var server: BackOfficeServer
    private val out = Path.of("target/dash2-backoffice")
    /**
     * JUnit creates one instance per test, so each test gets its own temp directory holding a
     * fresh copy of the stubs.
     */
    private val data = java.nio.file.Files.createTempDirectory("tools-bo").toFile().also { File("stubs/backoffice/data").copyRecursively(it, true) }

    @Before fun start() = runBlocking {
        server = BackOfficeServer.start(0, data.toPath(), out)
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
        AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass"))
        // ${https_port} is replaced first because the regex below turns every remaining ${...}
        // placeholder into the HTTP port.
        val config = File("stubs/backoffice/data/appconfig.json").readText().replace("\${https_port}", "${server.httpsPort()}")
        AppDatabase.appConfigRepository.insertAppConfig(Gson().fromJson(config.replace(Regex("\\$\\{\\w+}"), "${server.port()}"), AppConfigFromRemote::class.java))
    }

    @After fun stop() = server.close()

    /**
     * Gives up silently after n turns of 20 ms (150 by default, about 3 s); the assertion that
     * follows in each test is what fails.
     */
    private fun waitFor(n: Int = 150, done: () -> Boolean) { repeat(n) { if (!done()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } } }

    /**
     * Resolves the string, waits for a toast showing it, and returns the string so the caller can
     * assert on it.
     */
    private fun toast(id: Int) = PelmerioApp.instance.getString(id).also { waitFor { ShadowToast.getTextOfLatestToast() == it } }

    /** The grid's tiles follow the stored policy; its Google Play tile opens the Play page. */
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test
    fun gridFollowsStoredPolicyAndOpensPlayPage() = runBlocking {
        // This policy hides the uninstall tile and turns on VPN and both store tiles.
        AppDatabase.policyConfigRepository.insert(Gson().fromJson(
            """{"_debug_log":"warning","_ui_btn_uninstall":false,"_ui_btn_vpn":true,"_state_store":true,"_state_gstore":true}""", PolicyConfig::class.java))
        val a = dashboard()
        val labels = a.tiles().keys
        png(a.top(), "grid")
        val shown = listOf(R.string.sendLogs, R.string.vpn, R.string.apps_manager, R.string.apps_store, R.string.gplay_option, R.string.about, R.string.policy, R.string.help)
        // The label set is the failure message, so a failure lists the tiles that were shown.
        assertTrue(labels.toString(), labels.containsAll(shown.map(a::getString)) && a.getString(R.string.uninstall) !in labels)
        val web = a.tile(R.string.gplay_option).v<WebView>(R.id.webview)
        // Only the Play details URL prefix is checked; the id after it is not.
        assertTrue(shadowOf(web).lastLoadedUrl.startsWith("https://play.google.com/store/apps/details?id="))
    }

    /** About shows the privacy policy, then the billing one. */
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test
    fun aboutSwitchesBetweenPolicies() = runBlocking {
        val config = AppDatabase.appConfigRepository.getAppConfig().first()
        // The privacy policy is stored as HTML, and the check below expects it shown as plain text
        // without the tags.
        AppDatabase.appConfigRepository.insertAppConfig(config.copy(privacy_policy = "<b>Privacy</b> text", billing_policy = "Billing text"))
        val about = dashboard().tile(R.string.about)
        val text = about.v<TextView>(R.id.tv_policy_content)
        // The policy text is filled in asynchronously, so the test waits for it.
        waitFor { text.text.isNotEmpty() }
        assertEquals("Privacy text", text.text.toString())
        about.v<TextView>(R.id.btn_billing).performClick()
        // The switch to the billing policy is checked with no wait.
        assertEquals("Billing text", text.text.toString())
    }

    /** A wrong code is refused, the server refuses a device it has not approved, the right code starts the uninstall. */
    @Test
    fun uninstallCodeRightAcceptedWrongRefused() = runBlocking {
        // Stores 4711 as the code the uninstall screen accepts.
        AppDatabaseHelper.updateAppDetails(0x03, "4711")
        val f = dashboard().tile(R.string.uninstall) as DashboardFragmentUninstall
        val u = f.binding
        fun press(code: String) { u.etUninstallCode.setText(code); u.btnDashUninstall.performClick() }
        press("1234")
        assertEquals(toast(R.string.code_wrong), ShadowToast.getTextOfLatestToast())
        // An empty code goes on to the server, which refuses this device.
        press("")
        assertEquals(toast(R.string.uninst_permission_denied), ShadowToast.getTextOfLatestToast())
        // The server log must show that the refused request was authenticated.
        assertTrue(out.resolve("check-disableable-imei.log").toFile().readText().contains("auth ok"))
        assertFalse(u.llProgressUninstall.isVisible)
        press("4711")
        waitFor { u.llProgressUninstall.isVisible }
        assertTrue(u.llProgressUninstall.isVisible)
        // the apps' restore goes on after the progress shows: the test ends with it
        waitFor { f.lifecycleScope.coroutineContext.job.children.none() }
    }

    /** The dashboard as the launcher opens it once set up. */
    private fun dashboard(): PelmerioActivity {
        // Set before the activity is built, so it opens on the dashboard.
        GlobalSharedPreferences.put("SETUP_COMPLETE", true)
        val cm = PelmerioApp.instance.getSystemService(android.net.ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        return Robolectric.buildActivity(PelmerioActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun <T : View> Fragment.v(id: Int): T = requireView().findViewById(id)!!
    private fun PelmerioActivity.top() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    /** Taps the action bar's menu item [id]; the screen it opened. */
    private fun PelmerioActivity.menu(id: Int): Fragment {
        // performIdentifierAction runs the item as a tap would, and the looper drain lets the
        // navigation finish before top() is read.
        shadowOf(this).optionsMenu.performIdentifierAction(id, 0); shadowOf(Looper.getMainLooper()).idle()
        return top()
    }

    /** The dashboard grid's tiles by their labels. */
    private fun PelmerioActivity.tiles(): Map<String, SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Walks the whole semantics tree from the Compose root, keeps only clickable nodes, and
        // maps each of their texts to the node. If two tiles share a label, toMap keeps the later
        // one.
        return all((findViewById<ViewGroup>(R.id.compose_view)!!.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode)
            .filter { OnClick in it.config }.flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { "$it" to n } }.toMap()
    }

    /** Taps the dashboard grid's tile [label]; the screen it opened. */
    private fun PelmerioActivity.tile(label: Int): Fragment {
        // getValue throws if no tile has this label.
        tiles().getValue(getString(label)).config[OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle(); return top()
    }

    private fun PelmerioActivity.click(id: Int) {
        top().v<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun png(f: Fragment, name: String) {
        val v = f.requireView().rootView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        File("target/menu-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** My account's policy button runs the policy update, which stores the stand-in's changed policy; its login button opens the login. */
    @Test
    fun myAccountUpdatesPolicyAndOpensLogin() {
        GlobalSharedPreferences.put("CREDENTIALS_REGISTERED", true)
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(PelmerioApp.instance)
        shadowOf(PelmerioApp.instance.getSystemService(android.app.admin.DevicePolicyManager::class.java)).setDeviceOwner(
            android.content.ComponentName(PelmerioApp.instance, com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver::class.java))
        val a = dashboard()
        png(a.top(), "dashboard")
        png(a.menu(R.id.dashboardFragmentMyAccount), "account")
        // Changes the proxy username in the server's policy so that a fresh update shows up in the
        // database as changed.
        data.resolve("policy.json").run { writeText(readText().replace("\"android_proxy_username\": \"tester\"", "\"android_proxy_username\": \"changed\"")) }
        a.click(R.id.btn_policy_update)
        val wm = androidx.work.WorkManager.getInstance(PelmerioApp.instance)
        // Releases the constraints of the policy update work each turn, for up to 1000 turns,
        // until a run has finished and the stored username reads changed.
        waitFor(1000) { wm.getWorkInfosByTag(com.pelmerio.mdm.jobs.WorkMdmUpdatePolicy::class.java.name).get().onEach { androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(PelmerioApp.instance)!!.setAllConstraintsMet(it.id) }
            .any { it.state.isFinished } && runBlocking { AppDatabase.policyConfigRepository.getPolicyConfig().first()?.android_proxy_username } == "changed" }
        assertEquals("changed", runBlocking { AppDatabase.policyConfigRepository.getPolicyConfig().first()?.android_proxy_username })
        // The configuration request must carry the manual policy-update reason.
        assertTrue(out.resolve("get-configuration.log").toFile().readText().contains("reason=update_policy_manual"))
        a.click(R.id.btn_credentials)
        // The login button must navigate to the filtering login destination.
        assertEquals(R.id.fragmentFilteringLogin, a.navController.currentDestination!!.id)
    }

    /** The status sheet shows the stored debug-mode and VPN states. */
    @Test
    fun statusSheetShowsStoredStates() = runBlocking {
        // Only debug mode is stored; the VPN state is left as it is, and the sheet must show it as
        // Inactive.
        AppDatabase.runtimeAppStatusRepository.updateDebugModeState(true)
        val sheet = dashboard().menu(R.id.dashboardBSFragmentStatus)
        val text = { id: Int -> sheet.view?.findViewById<TextView>(id)?.text.toString() }
        waitFor { text(R.id.tvDebugModeStatusLabel) == "Active" }
        assertEquals("Active", text(R.id.tvDebugModeStatusLabel))
        assertEquals("Inactive", text(R.id.tvVPNStatusLabel))
        png(sheet, "status")
    }

    /** Cloud messages handed to the manifest's messaging service as Firebase Messaging does are stored (the newest 50) and
     *  listed newest first, a "msg" one unread; a tapped one expands and is marked read. A new token is stored. */
    @Test
    fun cloudMessagesStoredAndListed() = runBlocking {
        // This intent finds the service that the manifest registers for Firebase messaging events;
        // single() fails unless there is exactly one.
        val event = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(PelmerioApp.instance.packageName)
        @Suppress("UNCHECKED_CAST") val service = Robolectric.buildService(Class.forName(PelmerioApp.instance.packageManager
            .queryIntentServices(event, 0).single().serviceInfo.name) as Class<FirebaseMessagingService>, event).create().get()
        // Message i gets id m$i and a sent time of i minutes in milliseconds (for example, 51
        // gives 3060000), so a higher i is newer. The RECEIVE action is the one handleIntent takes
        // for an incoming message.
        fun deliver(i: Int, vararg data: Pair<String, String>) = service.handleIntent(RemoteMessage.Builder("to").setMessageId("m$i")
            .setData(mapOf("google.sent_time" to "${i * 60000L}", *data)).build().toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"))
        // 51 messages are sent in all. Only 50 are kept, so m1 is dropped and m2 becomes the
        // oldest one left.
        for (i in 1..50) deliver(i, "body" to "Older alert $i")
        deliver(51, "action" to "msg", "body" to "Newer alert")
        val thread = { runBlocking { AppDatabase.cloudMessagesRepository.getMessagesThread().first() } }
        // Checks, in order: 50 rows, the oldest kept row is m2, the newest msg row is unread
        // (false), and the next row's isRead is null.
        assertEquals(listOf(50, "m2", false, null), thread().run { listOf(size, last().id, first().isRead, this[1].isRead) })
        val f = dashboard().menu(R.id.dashboardAlertsMessagesFragment)
        val list = f.v<RecyclerView>(R.id.rv_alerts_messages)
        waitFor { list.adapter!!.itemCount == 50 }
        png(f, "alerts")
        // Row 0 is the newest message and row 1 is the newest of the older alerts.
        assertEquals(listOf("Newer alert", "Older alert 50"), (0..1).map { (list.getChildAt(it) as TextView).text.toString() })
        // The unread msg row is drawn in bold.
        assertEquals(android.graphics.Typeface.BOLD, (list.getChildAt(0) as TextView).typeface.style)
        list.getChildAt(0).performClick()
        waitFor { thread().first().isExpanded }
        assertTrue(thread().first().run { isRead == true && isExpanded })
        // A NEW_TOKEN intent must store the token as the app details' fireID.
        service.handleIntent(Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "tok-1"))
        assertEquals("tok-1", AppDatabase.appDetailsRepository.getAppDetails().first().fireID)
    }

    /** The Wi-Fi manager shows the connected network's name; its switch turns Wi-Fi on. */
    @Test
    fun wifiManagerShowsTheNetworkAndTurnsWifiOnAndOff() {
        val wifi = PelmerioApp.instance.getSystemService(WifiManager::class.java)!!
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Cafe") })
        // Wi-Fi starts off, so the switch must first show as unchecked.
        wifi.setWifiEnabled(false)
        val f = dashboard().menu(R.id.dashboardFragmentWifiManager)
        png(f, "wifi")
        assertEquals("Cafe", f.v<TextView>(R.id.tv_hotspot_name).text)
        val switch = f.v<SwitchCompat>(R.id.wifi_switch_status).apply { assertFalse(isChecked) }
        // Each click must toggle the Wi-Fi manager's state at once, with no wait.
        switch.performClick()
        assertTrue(wifi.isWifiEnabled)
        switch.performClick()
        assertFalse(wifi.isWifiEnabled)
    }

    /** The captive notification's tap opens the captive Wi-Fi screen (its mdm:// link resolves to the launcher activity). */
    @Test
    fun captiveNotificationOpensTheCaptiveScreen() {
        GlobalSharedPreferences.put("SETUP_COMPLETE", true)
        val app = PelmerioApp.instance
        // Builds the captive notification and sends its content intent, which the shadow
        // application records as a started activity.
        NotificationsManager.createDefaultNotificationForChannelId("com.pelmerio.notification.CAPTIVE", 1006,
            app.getString(R.string.captiveTitle), app.getString(R.string.captiveContent))!!.contentIntent.send()
        val tap = shadowOf(app).nextStartedActivity
        // Resolves the recorded intent to the activity it targets, which must be the launcher
        // activity class or one of its subclasses.
        val target = Class.forName(app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name).asSubclass(PelmerioActivity::class.java)
        // The activity is built with the tap intent, so its link is handled as it would be on a
        // real tap.
        val a = Robolectric.buildActivity(target, tap).setup().get()
        // Polls until the captive Wi-Fi screen's layout shows, then checks that navigation landed
        // on that destination.
        waitFor { a.top().view?.findViewById<View>(R.id.captive_layout_false)?.isShown == true }
        assertEquals(R.id.dashboardFragmentCaptiveWifi, a.navController.currentDestination!!.id)
    }
}
