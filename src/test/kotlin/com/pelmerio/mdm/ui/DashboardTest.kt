package com.pelmerio.mdm.ui

import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.Gson
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.*
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import com.pelmerio.mdm.ui.screens.dashboard.*
import com.pelmerio.mdm.ui.screens.dashboard.gplaywebview.GPlayWebViewFragment
import com.pelmerio.mdm.ui.screens.dashboard.options.DashboardOptionAction.*
import com.pelmerio.mdm.ui.screens.dashboard.options.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun waitFor(done: () -> Boolean) { repeat(100) { if (!done()) { Thread.sleep(20); idle() } } }

    private fun <A : FragmentActivity> host(a: A, f: Fragment): A {
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow(); idle(); return a
    }

    /** C1: the grid's tiles follow the stored policy (drawn to target/dashboard-grid.png). */
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test
    fun optionsGridFollowsStoredPolicy() = runBlocking<Unit> {
        AppDatabase.policyConfigRepository.insert(Gson().fromJson(
            """{"_debug_log":"warning","_ui_btn_uninstall":false,"_ui_btn_vpn":true,"_state_store":true,"_state_gstore":false}""",
            PolicyConfig::class.java))
        val state = AppDatabase.policyConfigRepository.getPolicyConfig().dashboardFragmentDevInfoMap().appsManagerMap().first()
        val groups = (state as DashboardOptionsState.Loaded).optionGroups
        val actions = groups.map { g -> g.options.map { it.action } }
        assertTrue(actions[0].toString(), actions[0].containsAll(listOf(SendLogs, SSL, VPN)) && Uninstall !in actions[0])
        assertEquals(listOf(AppsManager, AppsStore), actions[1])
        assertEquals(listOf(About, Policy, Help), actions[2])
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { DashboardOptionsGrid(state, false) {} }
        idle()
        val root = activity.window.decorView
        val bmp = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bmp))
        java.io.File("target/dashboard-grid.png").outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** C12: About shows the privacy policy, then the billing one. */
    @Test
    fun aboutSwitchesBetweenPolicies() = runBlocking {
        val config = AppDatabase.appConfigRepository.getAppConfig().first()
        AppDatabase.appConfigRepository.insertAppConfig(config.copy(privacy_policy = "<b>Privacy</b> text", billing_policy = "Billing text"))
        val about = DashboardFragmentAbout()
        host(Robolectric.buildActivity(FragmentActivity::class.java).setup().get(), about)
        val text = about.requireView().findViewById<TextView>(R.id.tv_policy_content)!!
        waitFor { text.text.isNotEmpty() }
        assertEquals("Privacy text", text.text.toString())
        about.requireView().findViewById<TextView>(R.id.btn_billing)!!.performClick()
        assertEquals("Billing text", text.text.toString())
    }

    /** C11: Play page of the package with the custom UA. */
    @Test
    fun playPage() {
        val a = Robolectric.buildActivity(PelmerioActivity::class.java).setup().get()
        val play = GPlayWebViewFragment().apply { arguments = bundleOf("package_name" to "org.example.app", "custom_ua" to "UA1") }
        val web = host(a, play).findViewById<WebView>(R.id.webview)!!
        assertEquals("https://play.google.com/store/apps/details?id=org.example.app", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.userAgentString.endsWith(" UA1"))
    }
}
