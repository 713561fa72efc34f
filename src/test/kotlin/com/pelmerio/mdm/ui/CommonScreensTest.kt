/*
 * Drives the login, settings and self-update screens end to end under Robolectric against a local
 * back-office server. The server is started for each test from the stub data directory and writes
 * the request logs that the tests read under target/common-backoffice. Setup installs the test
 * WorkManager, puts the server's address in a system property, gives the active network internet
 * capability, and fetches the client configuration once. Tests open the dashboard, navigate by
 * menu item or Compose node, and act on views. They then call waitFor, which pumps the main looper
 * and releases queued work until the expected state appears. png saves screenshots under target.
 */
package com.pelmerio.mdm.ui

import android.app.KeyguardManager
import android.graphics.*
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.core.view.children
import androidx.fragment.app.*
import androidx.lifecycle.ViewModelProvider
import androidx.work.*
import androidx.work.testing.WorkManagerTestInitHelper
import backoffice.BackOfficeServer
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.tasks.GetConfig
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.pelmerio.mdm.ui.screens.common.credentials.*
import com.pelmerio.mdm.ui.screens.common.settings.FragmentSettingsViewModel
import com.pelmerio.mdm.ui.screens.common.update.*
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.samsung.android.knox.EnterpriseDeviceManager
import java.io.File
import java.security.cert.CertificateFactory

/** Login, settings, self-update against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommonScreensTest {
    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val app get() = PelmerioApp.instance
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private lateinit var server: BackOfficeServer

    @Before fun start() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Port 0 lets the server pick a free port, which is read back through port(). The second
        // path is where it writes the logs checked by the tests.
        server = BackOfficeServer.start(0, File("stubs/backoffice/data").toPath(), File("target/common-backoffice").toPath())
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Gives the active network the internet capability before the configuration request below
        // is made.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) })
        GetConfig(10).retrieveMDMClientConfiguration("test", true)
    }

    @After fun stop() = server.close()

    /** Also runs enqueued work (held by the test WorkManager until its constraints are met); the main looper's clock goes on 20 ms a turn. */
    private fun waitFor(done: () -> Boolean) = repeat(300) {
        // Runs at most 300 turns, so about 6 s of looper time. The final assertTrue calls done
        // once more, so a condition that became true on the last turn still passes.
        if (!done()) WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }.also { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)) }
    }.also { assertTrue(done()) }

    /**
     * True when a shown TextView under v has exactly the text of string resource s. A ViewGroup
     * counts only when it is itself shown, so text inside a hidden snackbar does not match.
     */
    private fun shown(v: View, s: Int): Boolean = v.isShown && (v is TextView && "${v.text}" == app.getString(s) || v is ViewGroup && v.children.any { shown(it, s) })

    private fun png(f: Fragment, name: String) {
        val v = f.requireView().rootView
        // Draws the whole window's root view, not only the fragment, into an ARGB bitmap of that
        // view's size.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        File("target/common-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Login on Knox, from My account: a wrong password is refused; the right one is stored, the certificate installed in the keystore and the policy update run. */
    @Test
    fun loginWrongRefusedRightInstallsAndApplies() = runBlocking {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Waits for the app's restrictionsManager to become available before the app details are
        // changed and the restriction manager is refreshed.
        waitFor { app.restrictionsManager != null }
        // The restriction manager is refreshed right after the app details change, so it reads the
        // new value.
        AppDatabaseHelper.updateAppDetails(0x0C, 1); app.updateRestrictionManager()
        val a = dashboard()
        shadowOf(a).optionsMenu.performIdentifierAction(R.id.dashboardFragmentMyAccount, 0); idle()
        top(a).requireView().findViewById<View>(R.id.btn_credentials)!!.performClick(); idle()
        val f = top(a) as FragmentFilteringLogin
        // A local helper so the wrong and the right attempt fill the same two fields and press the
        // same button.
        fun login(pass: String) = f.binding.run { etUsernameFilteringLogin.editText!!.setText("tester"); etPasswordFilteringLogin.editText!!.setText(pass); btnLogin.performClick() }
        login("wrong")
        waitFor { shown(f.binding.snackLogin, R.string.credentials_test_fail) }
        png(f, "login")
        // A refused password must not be stored in any user row.
        assertTrue(AppDatabase.usersRepository.getData().first().none { it.password == "wrong" })
        val log = File("target/common-backoffice/get-configuration.log")
        // Counts MDM_LOGIN requests in the server log: split gives count + 1 pieces, so a log with
        // two logins gives 3. A missing log gives 1, which matches zero requests.
        fun logins() = if (log.exists()) log.readText().split("reason=MDM_LOGIN").size else 1
        val before = logins()
        login("tester-pass")
        val seen = mutableSetOf<Int>()
        // The two messages may show one after the other, so each one seen is added to seen instead
        // of requiring both at once. f.view is checked because the fragment may have lost its view
        // by then.
        waitFor { listOf(R.string.ssl_install_success, R.string.policy_applying_status).filterTo(seen) { f.view != null && shown(f.binding.snackLogin, it) }
            // Done only when both messages have shown, a new login request has reached the server,
            // and the stored policy's proxy username is the logged-in user.
            seen.size == 2 && logins() > before && runBlocking { AppDatabase.policyConfigRepository.getPolicyConfig().first()?.android_proxy_username } == "tester" }
        // The last user row must hold the accepted password.
        assertEquals("tester-pass", AppDatabase.usersRepository.getData().first().last().password)
        val crt = CertificateFactory.getInstance("X.509").generateCertificate(File("stubs/backoffice/data/files/dl/mdm/${app.packageName}/ssl/test-ca.crt").inputStream())
        // The certificate that Knox holds under alias CERT must match the server's test CA file
        // byte for byte.
        assertArrayEquals(crt.encoded, EnterpriseDeviceManager.getInstance(app).certificateProvisioning.getInstalledCertificate("CERT", "Pelmerio", 1))
    }

    /** The dashboard as the launcher opens it once set up. */
    private fun dashboard() = Robolectric.buildActivity(PelmerioActivity::class.java).also { GlobalSharedPreferences.put("SETUP_COMPLETE", true).apply() }.setup().get().also { idle() }
    /**
     * The fragment added last to the nav host's child manager, which is the screen or sheet
     * currently on top.
     */
    private fun top(a: PelmerioActivity) = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    /** The channel picked is stored as the build type; settings opened again shows it. */
    @Test
    fun settingsChannelStored() {
        runBlocking { AppDatabaseHelper.updateAppDetails(7, "stable") } // the database outlives a test: updateFoundAndDownloaded may have picked beta
        val a = dashboard()
        shadowOf(a).optionsMenu.performIdentifierAction(R.id.action_dashboardFragmentOptions_to_fragmentSettings, 0); idle()
        val f = top(a)
        val buildType = { runBlocking { AppDatabase.appDetailsRepository.getAppDetails().first().build_type } }
        // Waits both for the stored channel and for the view model's app details, so the spinner
        // is bound before its selection is changed.
        waitFor { buildType() == "stable" && ViewModelProvider(f)[FragmentSettingsViewModel::class.java].appDetails.value != null }
        // The server spinner must list exactly as many entries as the servers_array resource.
        assertEquals(app.resources.getStringArray(R.array.servers_array).size, f.requireView().findViewById<Spinner>(R.id.sp_server_location)!!.adapter?.count)
        // Picking position 1 must store beta as the build type.
        f.requireView().findViewById<Spinner>(R.id.sp_update_channel)!!.setSelection(1)
        waitFor { buildType() == "beta" }
        png(f, "settings")
        // opened again, settings shows the stored channel and keeps it
        a.onBackPressedDispatcher.onBackPressed(); idle()
        shadowOf(a).optionsMenu.performIdentifierAction(R.id.action_dashboardFragmentOptions_to_fragmentSettings, 0); idle()
        // After settings reopens, the channel spinner must come back at position 1 from the stored
        // value.
        waitFor { top(a).view?.findViewById<Spinner>(R.id.sp_update_channel)?.selectedItemPosition == 1 }
        // Adds about 200 ms of extra looper turns, so a listener firing on rebinding would have
        // time to overwrite the channel before the final check.
        repeat(10) { Thread.sleep(20); idle() }
        assertEquals("beta", buildType())
    }

    /** Device info's update-check button opens the update sheet, which downloads the stand-in's newer APK; after Beta + Save in the app version's long-press dialog, device info shows BETA and the next check downloads the beta APK. */
    @Test @Config(qualifiers = "h2000dp")
    fun updateFoundAndDownloaded() {
        runBlocking { AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass")) }
        // Deleted first so the version_beta check at the end reads only this test's requests.
        File("target/common-backoffice/update-version.log").delete()
        val a = dashboard()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        // Finds the first node in the dashboard's Compose semantics tree whose text is the policy
        // label and invokes its click action, which opens device info.
        all((a.findViewById<ViewGroup>(R.id.compose_view)!!.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode)
            .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == app.getString(R.string.policy) } == true }.config[SemanticsActions.OnClick].action!!(); idle()
        val info = top(a).requireView()
        png(top(a), "devinfo")
        // Clicks the version button, waits for the update sheet to show install progress and for
        // the named APK in the cache directory to be non-empty, saves a screenshot, and cancels
        // the sheet so device info is on top again.
        fun check(apk: String) {
            info.findViewById<View>(R.id.layout_appversion_btn)!!.also { assertTrue(it.isShown) }.performClick(); idle()
            val f = top(a)
            var progress = false
            // progress latches to true because the progress message may be gone by the time the
            // file is complete.
            waitFor { progress = progress || shown(f.requireView(), R.string.updates_install_progress); progress && File(app.cacheDir, apk).length() > 0 }
            png(f, "update-$apk")
            (f as DialogFragment).requireDialog().cancel(); idle()
        }
        // The first check runs on the stored channel and expects 2.apk.
        check("2.apk")
        // A long press on the version button opens the channel dialog with the beta checkbox.
        info.findViewById<View>(R.id.layout_appversion_btn)!!.performLongClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).run { findViewById<CheckBox>(R.id.checkBoxBeta)!!.performClick(); getButton(-1).performClick() }
        waitFor { "${info.findViewById<TextView>(R.id.tv_app_version_type)!!.text}" == "BETA" }
        // Once the channel is beta, the next check must download 3.apk instead.
        check("3.apk")
        // The server's update log must contain a beta version request.
        assertTrue(File("target/common-backoffice/update-version.log").readText().contains("version_beta"))
    }
}
