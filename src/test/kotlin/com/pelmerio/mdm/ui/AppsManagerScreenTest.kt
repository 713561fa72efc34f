package com.pelmerio.mdm.ui

import android.app.admin.DevicePolicyManager
import android.content.*
import android.content.pm.*
import android.graphics.*
import android.net.*
import android.os.Looper
import android.view.*
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.*
import androidx.fragment.app.*
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.receivers.DevAdminReceiver
import com.pelmerio.mdm.db.*
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.*
import com.pelmerio.mdm.ui.screens.dashboard.appsmanager.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.*
import java.time.Duration

/** The apps manager from the apps tile; enabling an app; a review request for two apps. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppsManagerScreenTest {
    @After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val app = PelmerioApp.instance
    private val out = Files.createTempDirectory("apps2-bo")
    private lateinit var ctl: ActivityController<PelmerioActivity>
    private val pkgs = listOf("com.android.chrome", "com.example.blocked", "com.example.notes")

    private fun idle() = repeat(5) { Thread.sleep(30); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }
    private fun waitFor(done: () -> Boolean) { repeat(300) { if (!done()) idle() }; assertTrue(done()) }
    private fun log(k: String) = out.resolve("$k.log").toFile().run { if (exists()) readText() else "" }

    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
        fun root(v: View): RootForTest = v as? RootForTest ?: (v as ViewGroup).run { root(getChildAt(childCount - 1)) }
        return root(ctl.get().findViewById(R.id.nav_host_fragment)!!).run { measureAndLayoutForTest(); all(semanticsOwner.unmergedRootSemanticsNode) }
    }
    private fun texts(t: String) = nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true }
    private fun click(n: SemanticsNode) { generateSequence(n) { it.parent }.first { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke(); idle() }
    private fun click(t: String) = click(texts(t).single())
    // Send: the lowest button
    private fun send() = click(nodes().filter { it.config.getOrNull(SemanticsProperties.Role) == Role.Button }.maxBy { it.boundsInRoot.top })

    // chrome, blocked: hidden by the device owner; notes: not hidden
    private fun openAppsManager(review: Boolean = true) {
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:" + backoffice.BackOfficeServer.start(0, Paths.get("stubs/backoffice/data"), out).port())
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        app.getSystemService(ConnectivityManager::class.java)!!.let { shadowOf(it).setNetworkCapabilities(it.activeNetwork, caps) }
        val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
        val admin = ComponentName(app, DevAdminReceiver::class.java).also { shadowOf(dpm).setDeviceOwner(it) }
        pkgs.forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
        pkgs.take(2).forEach { dpm.setApplicationHidden(admin, it, true) }
        runBlocking { with(AppDatabase) {
            AppDatabaseHelper.updateAppDetails(0x01, "instance-1"); app.updateRestrictionManager()
            usersRepository.storeData(UserDetailsEntity(2, "tester", "tester-pass"))
            appConfigRepository.insertAppConfig(appConfigRepository.getAppConfig().first().copy(main_cfg_path = "bo.test", main_cfg_port = "5001"))
            policyConfigRepository.insert(Gson().fromJson("""{"_allow_app_review_request":$review}""", PolicyConfig::class.java))
            pkgs.forEach { appsRepository.insert(App(it, it, null, 1)) }
            managedAppsRepository.insertMultipleManagedApps(pkgs.map { ManagedApp(it, false) })
        } }
        app.getSharedPreferences(app.packageName + "_preferences", 0).edit().putBoolean("SETUP_COMPLETE", true).commit()
        ctl = Robolectric.buildActivity(PelmerioActivity::class.java).setup(); idle()
        click(app.getString(R.string.apps_manager))
        waitFor { pkgs.all { texts(it).isNotEmpty() } }
    }

    @Test fun showsBlockedAppsAndEnablesOne() {
        openAppsManager()
        val v = ctl.get().window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        File("target/apps2-apps-manager.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(pkgs[2]) // not hidden: not selectable
        click(pkgs[0])
        send()
        waitFor { (appsViewModel.enableApp.value as? GenericDataState.HaveData)?.payload == pkgs[0] to AppEnableResultState.WILL_BE_ENABLED }
        assertTrue(log("app-action").contains("\"apk\":\"com.android.chrome\""))
    }

    @Test fun withoutReviewRequestsSendMailsSupportTheSelectedApps() {
        openAppsManager(review = false)
        click(pkgs[0])
        send()
        val mail = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("currently disabled:\n\n${pkgs[0]}\n"))
    }

    @Test fun reviewRequestForTwoSelectedApps() {
        openAppsManager()
        click(pkgs[0]); click(pkgs[1])
        send()
        androidx.work.testing.WorkManagerTestInitHelper.initializeTestWorkManager(app)
        android.provider.Settings.Global.putFloat(app.contentResolver, "animator_duration_scale", 0f) // its spinner spins forever
        val request = shadowOf(ctl.get()).nextStartedActivity
        // without the network the request fails
        val backOffice = System.getProperty("pelmerio.backoffice")
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:1") // nothing listens there
        val failed = Robolectric.buildActivity(RequestAppReviewActivity::class.java, request).setup()
        waitFor { failed.get().isFinishing }
        assertEquals(app.getString(R.string.request_failed), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        failed.pause().stop().destroy()
        System.setProperty("pelmerio.backoffice", backOffice)
        val review = Robolectric.buildActivity(RequestAppReviewActivity::class.java, request).setup()
        waitFor { review.get().isFinishing }
        assertTrue(log("requested-review-apps").contains("com.android.chrome\",\"com.example.blocked"))
        assertEquals(pkgs.take(2).toSet(), runBlocking { AppDatabase.reviewReqAppsRepository.getAllAppsForReviewForPayload() }.toSet())
        ctl.pause().resume()
        waitFor { texts(app.getString(R.string.requested_for_review)).size == 2 }
    }
}
