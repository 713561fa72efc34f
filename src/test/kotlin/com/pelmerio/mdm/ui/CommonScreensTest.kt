package com.pelmerio.mdm.ui

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.graphics.*
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import android.view.*
import android.widget.*
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.core.view.children
import androidx.fragment.app.*
import androidx.work.*
import androidx.work.testing.WorkManagerTestInitHelper
import backoffice.BackOfficeServer
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.tasks.GetConfig
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.pelmerio.mdm.ui.screens.common.credentials.*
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
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/** Login, settings, self-update (D1-D3) against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
class CommonScreensTest {
    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val app get() = PelmerioApp.instance
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private lateinit var server: BackOfficeServer

    @Before fun start() = runBlocking {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        server = BackOfficeServer.start(0, File("stubs/backoffice/data").toPath(), File("target/common-backoffice").toPath())
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NET_CAPABILITY_INTERNET) })
        GetConfig(10).retrieveMDMClientConfiguration("test", true)
    }

    @After fun stop() = server.close()

    /** Also runs enqueued work (held by the test WorkManager until its constraints are met). */
    private fun waitFor(done: () -> Boolean) = repeat(300) {
        if (!done()) WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
            .forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }.also { Thread.sleep(20); idle() }
    }.also { assertTrue(done()) }

    private fun shown(v: View, s: Int): Boolean = v.isShown && (v is TextView && "${v.text}" == app.getString(s) || v is ViewGroup && v.children.any { shown(it, s) })

    private fun png(f: Fragment, name: String) {
        val v = f.requireView().rootView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        File("target/common-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** D1: a wrong password is refused and shown; the right one stored, the CA certificate fetched. */
    @Test
    fun loginWrongRefusedRightStored() = runBlocking {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        GlobalSharedPreferences.put("SETUP_COMPLETE", true).apply()
        val a = Robolectric.buildActivity(PelmerioActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("mdm://dashboard/login"))).setup().get(); idle()
        val f = a.supportFragmentManager.fragments[0].childFragmentManager.fragments.last() as FragmentFilteringLogin
        fun login(pass: String) = f.binding.run { etUsernameFilteringLogin.editText!!.setText("tester"); etPasswordFilteringLogin.editText!!.setText(pass); btnLogin.performClick() }
        login("wrong")
        waitFor { shown(f.binding.snackLogin, R.string.credentials_test_fail) }
        png(f, "login")
        assertTrue(AppDatabase.usersRepository.getData().first().none { it.password == "wrong" })
        login("tester-pass")
        // its install (javax.security.cert) fails on the JVM: no policy applied here
        waitFor { shown(f.binding.snackLogin, R.string.ssl_install_fail) }
        assertTrue(GlobalSharedPreferences.getBoolean("CREDENTIALS_REGISTERED", false))
        assertEquals("tester-pass", AppDatabase.usersRepository.getData().first().last().password)
    }

    /** The dashboard as the launcher opens it once set up. */
    private fun dashboard() = Robolectric.buildActivity(PelmerioActivity::class.java).also { GlobalSharedPreferences.put("SETUP_COMPLETE", true).apply() }.setup().get().also { idle() }
    private fun top(a: PelmerioActivity) = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    /** D2: the channel picked is stored as the build type. */
    @Test
    fun settingsChannelStored() {
        val a = dashboard()
        shadowOf(a).optionsMenu.performIdentifierAction(R.id.action_dashboardFragmentOptions_to_fragmentSettings, 0); idle()
        val f = top(a)
        val buildType = { runBlocking { AppDatabase.appDetailsRepository.getAppDetails().first().build_type } }
        waitFor { buildType() == "stable" }
        f.requireView().findViewById<Spinner>(R.id.sp_update_channel)!!.setSelection(1)
        waitFor { buildType() == "beta" }
        png(f, "settings")
    }

    /** D3: device info's app-version button opens the update check; the stand-in offers a newer version, its APK is downloaded. */
    @Test @Config(qualifiers = "h2000dp")
    fun updateFoundAndDownloaded() {
        runBlocking { AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass")) }
        val a = dashboard()
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        all((a.findViewById<ViewGroup>(R.id.compose_view)!!.getChildAt(0) as RootForTest).semanticsOwner.rootSemanticsNode)
            .first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == app.getString(R.string.policy) } == true }.config[SemanticsActions.OnClick].action!!(); idle()
        top(a).requireView().findViewById<View>(R.id.layout_appversion_btn)!!.performClick(); idle()
        val f = top(a)
        waitFor { shown(f.requireView(), R.string.updates_install_progress) }
        png(f, "update")
        assertTrue(File(app.cacheDir, "2.apk").length() > 0)
    }
}
