/*
 * Robolectric tests that drive PelmerioActivity through its setup screens and network error sheet,
 * each against a fresh local BackOfficeServer whose address goes into the "pelmerio.backoffice"
 * system property before the test and is cleared after it. start() builds the activity, and every
 * view, Compose node and navigation helper reads from that activity, so start() or toBackEnd()
 * must run first. online() must come before start() for the paths that need a connection. Each
 * test acts through views, Compose click actions, activity results or bus events, then idles the
 * main looper. It then checks the navigation destination, stored settings, broadcasts, toasts or
 * server logs.
 */
package com.pelmerio.mdm.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backoffice.BackOfficeServer
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.backoffice.RxBus
import com.pelmerio.mdm.backoffice.RxEvent
import com.pelmerio.mdm.backoffice.enums.LicenseResult
import com.pelmerio.mdm.backoffice.enums.LicenseType
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.backoffice.workers.makeExpeditedWorkRequest
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** The setup flow from the launcher and the error sheets. */
@RunWith(RobolectricTestRunner::class)
class SetupFlowTest {
    /**
     * Runs after each test so Koin's global context does not carry over into the next test's
     * application start.
     */
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()
    /**
     * Each test gets its own server and address, so both are dropped here; the safe call covers a
     * test whose setup failed before the server was assigned.
     */
    @org.junit.After fun stopStandIn() { server?.close(); System.clearProperty("pelmerio.backoffice") }

    /** The back-office stand-in, for the steps that reach the back office (the start's app-config fetch, the location step's region lookup). */
    private var server: BackOfficeServer? = null
    /**
     * Request logs from the server land here, and the device-owner test reads
     * get-configuration.log from it; JUnit builds a new instance per test, so each test has its
     * own folder.
     */
    private val out = Files.createTempDirectory("setup2")
    @org.junit.Before fun standIn() {
        // Port 0 binds any free port, and an https port of -1 makes start() skip the https
        // listener.
        server = BackOfficeServer.start(0, -1, Path.of("stubs/backoffice/data"), out)
        // Uses the port actually bound, since 0 was requested.
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server!!.port()}")
    }

    private fun online() {
        val cm = PelmerioApp.instance.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the internet capability on the shadow ConnectivityManager, so
        // connectivity checks in the app see a usable connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    private lateinit var ctl: ActivityController<PelmerioActivity>
    private val act get() = ctl.get()
    private val nav get() = act.navController
    /**
     * Throws if the navigation controller has no destination yet.
     */
    private val dest get() = nav.currentDestination!!.id

    /**
     * Each of the 8 rounds sleeps 30 ms of real time so background threads can post back, then
     * runs main-looper tasks due within 100 ms of simulated time: about 240 ms real and 800 ms
     * simulated per call.
     */
    private fun idle() = repeat(8) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }

    private fun start(connected: Boolean = true) {
        if (connected) online()
        ctl = Robolectric.buildActivity(PelmerioActivity::class.java)
        ctl.setup()
        // Waits while the init screen is showing, up to 20 idle() calls (about 4.8 s of real
        // sleep); once navigation leaves it, the remaining rounds do nothing.
        repeat(20) { if (nav.currentDestination?.id == R.id.initFragment) idle() }
    }

    private fun <T : View> v(id: Int): T =
        act.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last().requireView().findViewById(id)!!

    private fun node(text: String): SemanticsNode {
        // Depth-first search for the first ComposeView under the decor view; only that one Compose
        // hierarchy is searched.
        fun compose(v: View): ComposeView? = v as? ComposeView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true) n else n.children.firstNotNullOfOrNull(::find)
        // Throws if no ComposeView or no matching node exists, so a missing label fails the test.
        return find((compose(act.window.decorView)!!.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode)!!
    }

    /**
     * Calls the node's click action directly instead of sending a touch, then idles; a node
     * without a click action makes the lookup throw.
     */
    private fun click(text: String) { node(text).config[SemanticsActions.OnClick].action!!.invoke(); idle() }

    /**
     * Blocks for the first value of the setup-settings flow; !! fails if nothing is stored.
     */
    private fun settings() = runBlocking { AppDatabase.setupSettingsRepository.getSetupSettings().first()!! }

    /** Privacy accepted, device admin passed as its Next does, the device's standard mode chosen. */
    private fun toBackEnd(maker: String) {
        // Set before start() so the screens built afterwards read this manufacturer.
        ShadowBuild.setManufacturer(maker)
        start()
        v<View>(R.id.cb_privacy).performClick(); idle()
        // Next on the device-admin screen without granting admin.
        v<View>(R.id.btn_next).performClick(); idle()
        click("Standard mode"); click("NEXT")
    }

    @Test fun privacyAcceptedLeadsToDeviceAdmin() {
        start()
        assertEquals(R.id.fragmentSetupPrivacy, dest)
        // Ticking the privacy box alone moves to device admin; no Next is pressed.
        v<View>(R.id.cb_privacy).performClick(); idle()
        assertEquals(R.id.fragmentSetupDevAdmin, dest)
        assertTrue(settings().privacy_policy!!)
    }

    @Test fun deviceAdminGrantedMovesOn() {
        start()
        v<View>(R.id.cb_privacy).performClick(); idle()
        val cb = v<CheckBox>(R.id.cb_devadmin)
        cb.performClick(); idle()
        var req = shadowOf(act).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, req.intent.action)
        // A cancelled system request must leave the box unchecked and device_admin stored as
        // false.
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_CANCELED, null); idle()
        assertFalse(cb.isChecked)
        assertFalse(settings().device_admin!!)
        cb.performClick(); idle()
        req = shadowOf(act).nextStartedActivityForResult
        // The component named in the request's extra is made an active admin before the OK result
        // arrives, so the device admin state agrees with the result.
        shadowOf(act.getSystemService(DevicePolicyManager::class.java)).setActiveAdmin(req.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN)!!)
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, null); idle()
        assertTrue(settings().device_admin!!)
        assertTrue(cb.isChecked)
        v<View>(R.id.btn_next).performClick(); idle()
        assertEquals(R.id.setupFragmentFunctionMode, dest)
    }

    @Test fun functionModeOpensTheBrandsApiScreen() {
        toBackEnd("samsung")
        assertEquals(R.id.fragmentSetupKnoxPermission, dest)
        // Choosing standard mode stores function mode 1.
        assertEquals(1, runBlocking { AppDatabase.appDetailsRepository.getAppDetails().first().deviceFunctionMode })
    }

    @Test fun knoxLicenceRefusedKeepsNextClosed() {
        toBackEnd("samsung")
        v<View>(R.id.cb_additionalApi).performClick(); idle()
        val sent = shadowOf(act.application).broadcastIntents.last()
        // Ticking the additional-API box sends this broadcast with error code 201; the assertions
        // only pin what is sent.
        assertEquals("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS", sent.action)
        assertEquals(201, sent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0))
        // A failed Knox activation is published on the bus, where the screen listens for it.
        RxBus.publish(RxEvent.ReturnKnoxActivationResult(LicenseType.KnoxEnterpriseLicense, LicenseResult.Failure, -1)); idle()
        assertEquals(act.getString(R.string.license_key_error), ShadowToast.getTextOfLatestToast())
        // After the failure the progress bar stays shown, Next stays disabled and internal_api
        // stays false.
        assertEquals(View.VISIBLE, v<View>(R.id.pb_knoxActivation).visibility)
        assertFalse(v<View>(R.id.btn_next).isEnabled)
        assertFalse(settings().internal_api!!)
    }

    /** Android's all-files access (an app op) for this app's uid. */
    private fun fileAccess(mode: Int) {
        // Needs an activity, so it is called after start() or toBackEnd().
        val uid = act.applicationInfo.uid
        ShadowEnvironment.addExternalDir("sdcard")
        // Sets the all-files app op for this uid and package; MODE_ALLOWED and MODE_ERRORED pick
        // the granted and refused paths in the tests.
        shadowOf(act.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, act.packageName, mode)
    }

    @Test fun googleWarnsWhenNotDeviceOwner() {
        toBackEnd("Xiaomi")
        fileAccess(AppOpsManager.MODE_ALLOWED)
        assertEquals(R.id.fragmentSetupApiGoogle, dest)
        v<View>(R.id.btn_next).performClick(); idle()
        // With no device owner set, Next stays on this screen and shows a dialog.
        assertEquals(R.id.fragmentSetupApiGoogle, dest)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(R.id.dashboardFragmentOptions, dest)
    }

    @Test fun lgNextAsksForFileAccess() {
        toBackEnd("LGE")
        fileAccess(AppOpsManager.MODE_ERRORED)
        assertEquals(R.id.fragmentSetupApiLG, dest)
        v<View>(R.id.btn_next).performClick(); idle()
        // With the op refused, Next on the LG screen opens the all-files access step.
        assertEquals(R.id.setupFragmentAllFilesAccess, dest)
    }

    /** All-files access granted opens the location step, which recommends the looked-up region. */
    @Test fun allFilesAccessGrantedOpensLocation() {
        toBackEnd("LGE")
        fileAccess(AppOpsManager.MODE_ERRORED)
        v<View>(R.id.btn_next).performClick(); idle()
        click("Grant access to all files")
        // The button sends the user to the system all-files access settings for this app.
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(act).nextStartedActivity.action)
        // NEXT stays disabled while the op is still refused.
        assertTrue(SemanticsProperties.Disabled in node("NEXT").config)
        fileAccess(AppOpsManager.MODE_ALLOWED)
        // The granted op is only acted on after a pause and resume, which the following NEXT click
        // relies on.
        ctl.pause().resume(); idle()
        click("NEXT")
        assertEquals(R.id.fragmentSetupLocation, dest)
        assertEquals("We recommend Europe server for you", recommendation())
        val list = v<RecyclerView>(R.id.rv_locations_list)
        // Five regions are listed; position 1 is Canada.
        assertEquals(5, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick(); idle()
        assertEquals("Canada", Helper.getCurrentServerId())
        // the region's servers of the app config the start fetched
        runBlocking { AppDatabaseHelper.getAppConfig() }.run {
            // Picking Canada copies the app config's Canada host and port into the main host and
            // port and sets the fixed Canada config path.
            assertEquals(listOf(additional_srv_path_ca, additional_port_path_ca, "ca.config.example"), listOf(main_host, main_port, main_cfg_path)) }
        // Automatic returns to the recommended Europe server.
        v<View>(R.id.tv_automatic).performClick(); idle()
        assertEquals("Europe", Helper.getCurrentServerId())
        v<View>(R.id.btn_next).performClick(); idle()
        assertEquals(R.id.dashboardFragmentOptions, dest)
    }

    /** The location step's recommendation once its region lookup answered (the lookup must end before the app stops). */
    private fun recommendation(): String {
        // Up to 40 idle() calls, about 9.6 s of real sleep, while the text is still empty; the
        // region lookup must answer within that time.
        repeat(40) { if (v<TextView>(R.id.tv_location_recomandation).text.isEmpty()) idle() }
        return v<TextView>(R.id.tv_location_recomandation).text.toString()
    }

    @Test fun setRulesCompletesSetupAndOpensDashboard() {
        toBackEnd("LGE")
        fileAccess(AppOpsManager.MODE_ALLOWED)
        v<View>(R.id.btn_next).performClick(); idle()
        assertEquals(R.id.dashboardFragmentOptions, dest)
        // Finishing setup clears the back stack, so the dashboard has no previous entry.
        assertEquals(null, nav.previousBackStackEntry)
        assertTrue(GlobalSharedPreferences.getBoolean("SETUP_COMPLETE", false))
        assertTrue(settings().setup_complete!!)
        // A second start() builds a new activity, which opens the dashboard directly because setup
        // is stored as complete.
        start()
        assertEquals(R.id.dashboardFragmentOptions, dest)
    }

    /** After setup (device owner), the first policy update (the one the login enqueues) fetches the stand-in's policy. */
    @Test fun firstPolicyUpdateAfterSetupFetchesTheStandInsPolicy() {
        // Must run before the application's first WorkManager use, so the test WorkManager is the
        // one the app gets.
        WorkManagerTestInitHelper.initializeTestWorkManager(PelmerioApp.instance)
        toBackEnd("Xiaomi")
        fileAccess(AppOpsManager.MODE_ALLOWED)
        // Makes the app device owner before Next, so the Google screen finishes without the
        // warning dialog.
        shadowOf(act.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(act, DevAdminReceiver::class.java))
        v<View>(R.id.btn_next).performClick(); idle()
        assertEquals(R.id.dashboardFragmentOptions, dest)
        // The login user whose name the fetched policy is expected to carry.
        runBlocking { AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass")) }
        val wm = WorkManager.getInstance(act)
        val update = makeExpeditedWorkRequest("MDM_LOGIN").also { wm.enqueue(it) }
        // Work under the test WorkManager waits until its constraints are marked met.
        WorkManagerTestInitHelper.getTestDriver(act)!!.setAllConstraintsMet(update.id)
        // Polls up to 300 times with 20 ms sleeps (about 6 s) until the work ends, idling the main
        // looper each time.
        repeat(300) { if (!wm.getWorkInfoById(update.id).get()!!.state.isFinished) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // The server logs each request's form fields, so the reason sent with the fetch shows up
        // here.
        assertTrue(out.resolve("get-configuration.log").toFile().readText().contains("reason=MDM_LOGIN"))
        assertEquals("tester", runBlocking { AppDatabase.policyConfigRepository.getPolicyConfig().first() }!!.android_proxy_username)
    }

    /** Started offline, the launcher opens the network sheet; its Retry goes on to setup once connected. */
    @Test fun networkErrorSheetRetriesUntilConnected() {
        start(connected = false)
        assertEquals(R.id.errorFragmentNetwork, dest)
        v<View>(R.id.btn_error_action).performClick(); idle()
        // Retry while still offline stays on the network sheet.
        assertEquals(R.id.errorFragmentNetwork, dest)
        online()
        // No idle() here because the loop below idles until the privacy screen shows or 20 rounds
        // pass.
        v<View>(R.id.btn_error_action).performClick()
        repeat(20) { if (dest != R.id.fragmentSetupPrivacy) idle() }
        assertEquals(R.id.fragmentSetupPrivacy, dest)
    }
}
