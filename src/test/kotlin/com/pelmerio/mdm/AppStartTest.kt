/*
 * Robolectric test of a cold start. A local back-office server is started on a free port and its
 * address is set as a system property. The launcher activity is then built from the manifest's
 * launch intent on a network with internet capability, and the test polls until the privacy policy
 * text appears. It checks the navigation destination and the text, then renders the window to a
 * PNG. The server and Koin are stopped after each test.
 */
package com.pelmerio.mdm

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.pelmerio.mdm.ui.screens.PelmerioActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The app starts through its manifest; on a fresh install the launcher activity fetches the app config and shows the
 * privacy screen with the stand-in's text (also the README's start). */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** The back-office stand-in on a free port, the app pointed at it (what the app sends: target/backoffice-out). */
    private val backOffice = backoffice.BackOfficeServer.start(0, java.nio.file.Path.of("stubs/backoffice/data"), java.nio.file.Path.of("target/backoffice-out"))
        .also { System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${it.port()}") }

    /**
     * Stopping Koin lets the next test's application start without a leftover Koin context.
     */
    @org.junit.After fun stopAppKoin() { backOffice.close(); org.koin.core.context.stopKoin() }


    /**
     * NATIVE graphics mode makes root.draw produce real pixels for the screenshot, and the
     * qualifiers fix the screen size and density.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test
    fun launcherShowsFirstScreen() {
        val app = ApplicationProvider.getApplicationContext<PelmerioApp>()
        assertEquals(app, PelmerioApp.instance)
        val channels = app.getSystemService(android.app.NotificationManager::class.java)!!.notificationChannels.map { it.id }
        // The notification channels must already exist once the application has been created.
        assertTrue(channels.toString(), "com.pelmerio.notification.CAPTIVE" in channels)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PelmerioActivity::class.java.name, launch.component!!.className)
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)!!
        // Gives the active network internet capability, so the app's connectivity checks see it as
        // connected.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        val activity = Robolectric.buildActivity(PelmerioActivity::class.java, Intent(launch)).setup().get()
        val text = { activity.findViewById<android.widget.TextView>(com.pelmerio.mdm.meshimer.R.id.tv_ppolicy_holder)?.text?.toString() }
        // Polls up to 100 times, each time sleeping 20 ms and advancing the main looper by 100 ms
        // so background work can post the text; once the text is present, the remaining passes do
        // nothing.
        repeat(100) { if (text().isNullOrEmpty()) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) } }
        assertEquals(com.pelmerio.mdm.meshimer.R.id.fragmentSetupPrivacy, activity.navController.currentDestination!!.id)
        assertTrue(text(), text()!!.startsWith("Stand-in privacy policy"))
        val root = activity.window.decorView
        // coerceAtLeast(1) keeps createBitmap from failing when the view has not been laid out to
        // a nonzero size.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/screen.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(png.length() > 0)
    }
}
