package com.pelmerio.mdm.ui

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.*
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.pelmerio.mdm.ui.screens.RequestAppReviewActivity
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** C8, C9: the apps manager from the dashboard's apps tile; enabling an app; a review request for two apps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppsManagerScreenTest {
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val app: PelmerioApp = androidx.test.core.app.ApplicationProvider.getApplicationContext()
    private val out: Path = Files.createTempDirectory("apps2-bo")
    private lateinit var ctl: ActivityController<PelmerioActivity>

    private fun idle() = repeat(5) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
    private fun waitFor(done: () -> Boolean) { repeat(100) { if (!done()) idle() } ; assertTrue(done()) }
    private fun log(kind: String) = out.resolve("$kind.log").toFile().let { if (it.exists()) it.readText() else "" }

    private fun nodes(): List<SemanticsNode> {
        fun compose(v: View): ComposeView? = v as? ComposeView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        return (compose(ctl.get().window.decorView)!!.getChildAt(0) as RootForTest).run { measureAndLayoutForTest(); all(semanticsOwner.unmergedRootSemanticsNode) }
    }
    private fun texts(text: String) = nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    private fun click(n: SemanticsNode) { generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke(); idle() }
    /** The Send button: the lowest button (over the list's bottom end). */
    private fun send() = click(nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }.maxBy { it.boundsInRoot.top })

    /** Chrome and com.example.blocked hidden by the device owner, notes blocked but not hidden; stand-in on. */
    private fun openAppsManager() {
        val bo = backoffice.BackOfficeServer.start(0, Path.of("stubs/backoffice/data"), out)
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${bo.port()}")
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        app.getSystemService(ConnectivityManager::class.java)!!.let { shadowOf(it).setNetworkCapabilities(it.activeNetwork, caps) }
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, DevAdminReceiver::class.java)
        shadowOf(dpm).setDeviceOwner(admin)
        val pkgs = listOf("com.android.chrome", "com.example.blocked", "com.example.notes")
        pkgs.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
        pkgs.take(2).forEach { dpm.setApplicationHidden(admin, it, true) }
        runBlocking {
            AppDatabaseHelper.updateAppDetails(0x01, "instance-1"); app.updateRestrictionManager()
            AppDatabase.usersRepository.storeData(UserDetailsEntity(2, "tester", "tester-pass"))
            AppDatabase.appConfigRepository.insertAppConfig(AppDatabase.appConfigRepository.getAppConfig().first().copy(main_cfg_path = "bo.test", main_cfg_port = "5001"))
            AppDatabase.policyConfigRepository.insert(Gson().fromJson("""{"_allow_app_review_request":true,"_meta_apps":["com.example.allowed"]}""", PolicyConfig::class.java))
            pkgs.forEach { AppDatabase.appsRepository.insert(App(it, it, null, 1)) }
            AppDatabase.managedAppsRepository.insertMultipleManagedApps(pkgs.map { ManagedApp(it, false) })
        }
        app.getSharedPreferences(app.packageName + "_preferences", 0).edit().putBoolean("SETUP_COMPLETE", true).commit()
        ctl = Robolectric.buildActivity(PelmerioActivity::class.java)
        // The options grid (DashboardOptions) is not in the build yet: a blank stand-in; its apps tile runs this action
        ctl.get().supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(cl: ClassLoader, name: String) = runCatching { super.instantiate(cl, name) }.getOrElse { Fragment() }
        }
        ctl.setup(); idle()
        ctl.get().navController.navigate(R.id.action_dashboardFragmentHome_to_fragmentDashAppsManager); idle()
        assertEquals(R.id.fragmentDashAppsManager, ctl.get().navController.currentDestination!!.id)
        waitFor { pkgs.all { texts(it).isNotEmpty() } }
    }

    @Test fun c8ShowsBlockedAppsAndEnablesOne() {
        openAppsManager()
        val root = ctl.get().window.decorView
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        File("target/apps2-apps-manager.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(texts("com.example.notes").single()) // not hidden: not selectable
        click(texts("com.android.chrome").single())
        send()
        waitFor { appsViewModel.enableApp.value is GenericDataState.HaveData }
        assertEquals("com.android.chrome" to AppEnableResultState.WILL_BE_ENABLED, (appsViewModel.enableApp.value as GenericDataState.HaveData).payload)
        assertTrue(log("app-action"), log("app-action").contains("\"apk\":\"com.android.chrome\""))
    }

    @Test fun c9ReviewRequestForTwoSelectedApps() {
        openAppsManager()
        click(texts("com.android.chrome").single()); click(texts("com.example.blocked").single())
        send()
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app)
        android.provider.Settings.Global.putFloat(app.contentResolver, android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f) // its spinner spins forever
        val review = Robolectric.buildActivity(RequestAppReviewActivity::class.java, shadowOf(ctl.get()).nextStartedActivity).setup()
        waitFor { review.get().isFinishing }
        assertTrue(log("requested-review-apps"), log("requested-review-apps").contains("com.android.chrome\",\"com.example.blocked"))
        assertEquals(setOf("com.android.chrome", "com.example.blocked"), runBlocking { AppDatabase.reviewReqAppsRepository.getAllAppsForReviewForPayload() }.toSet())
        ctl.pause().resume()
        waitFor { texts(app.getString(R.string.requested_for_review)).size == 2 }
    }
}
