/*
 * Runs PolicyManager and MigrationManager against a local BackOfficeServer that each test starts
 * on a free port. The server's URL is passed to the app through the pelmerio.backoffice system
 * property. After each test the server is closed, the property cleared and Koin stopped. The first
 * test stores _use_server values and checks what applyConfig writes to the app config and to the
 * Helper from Koin, and that Core restarts. The second runs a migration with Core's binder
 * registered and reads back the stored user and function mode.
 */
package com.pelmerio.mdm.backoffice.workers

import android.content.ComponentName
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import backoffice.BackOfficeServer
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.services.Core
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.PolicyConfig
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.file.Path

/** Server change pushed by the policy; migration from the old app, against the back-office stand-in. */
@RunWith(RobolectricTestRunner::class)
class MigrationServerTest {
    private val app: PelmerioApp = ApplicationProvider.getApplicationContext()
    private lateinit var server: BackOfficeServer

    @Before fun start() {
        // Port 0 picks a free port; the server reads the data directory and writes its output
        // under target.
        server = BackOfficeServer.start(0, Path.of("stubs/backoffice/data"), Path.of("target/migration-backoffice"))
        System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${server.port()}")
    }

    @After fun stopAppKoin() { server.close(); System.clearProperty("pelmerio.backoffice"); org.koin.core.context.stopKoin() }

    private fun <T> call(block: suspend () -> T): T {
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        while (!d.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        return runBlocking { d.await() }
    }

    @Test
    fun serverChangeInThePolicyIsStoredAndRestartsCore() {
        // The part before the bar gives the proxy, whose port is stored as main_port, and the part
        // after it gives the config server and port.
        val use = "127.0.0.1:${server.httpsPort()}|127.0.0.1:${server.port()}"
        call { AppDatabase.policyConfigRepository.insert(Gson().fromJson("""{"_use_server":"$use"}""", PolicyConfig::class.java)) }
        while (shadowOf(app).nextStartedService != null) Unit
        assertTrue(call { PolicyManager().applyConfig() })
        // The Helper is taken from Koin, where applyConfig's changes are expected to be visible.
        val helper = get<Helper>(Helper::class.java)
        assertEquals("127.0.0.1", helper.getConfigServer())
        assertEquals(server.port(), helper.getConfigPort())
        assertEquals(server.httpsPort().toString(), call { AppDatabaseHelper.getAppConfig().main_port })
        assertEquals(Core::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // a proxy with an empty config part keeps the config server and its port
        val proxyOnly = "127.0.0.1:${server.port()}|"
        call { AppDatabase.policyConfigRepository.insert(Gson().fromJson("""{"_use_server":"$proxyOnly"}""", PolicyConfig::class.java)) }
        assertTrue(call { PolicyManager().applyConfig() })
        // With the config part empty, only main_port changes to server.port(); the config port
        // stays as it was.
        assertEquals(server.port().toString(), call { AppDatabaseHelper.getAppConfig().main_port })
        assertEquals(server.port(), helper.getConfigPort())
    }

    @Test
    fun migrationStoresTheUserAndTheFunctionTypeOfTheMode() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Registers Core's binder so that binding to Core succeeds during the migration.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, Core::class.java), Core().CoreBinder())
        call { AppDatabaseHelper.updateAppDetails(0x0C, 2) }
        call { MigrationManager.startMDMMigration("tester", "tester-pass", "OWNER", "us-and.server.example", "com.old.mdm") }
        val user = call { AppDatabase.usersRepository.getData().first() }.single()
        assertEquals("tester" to "tester-pass", user.username to user.password)
        // After migrating with the mode OWNER, deviceFunctionMode is 0.
        assertEquals(0, call { AppDatabase.appDetailsRepository.getAppDetails().first().deviceFunctionMode })
    }
}
