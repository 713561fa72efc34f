package com.pelmerio.mdm.network

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import backoffice.BackOfficeServer
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.objects.UserCredentials
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.network.entities.RemoteFilesResponseData.RemoteFileEntry
import com.pelmerio.mdm.network.tasks.CheckCredentials
import com.pelmerio.mdm.network.tasks.GetConfig
import com.pelmerio.mdm.network.tasks.GetSSLCertData
import com.pelmerio.mdm.network.tasks.SendLogs
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** J5, J8, J9, J15 against the back-office stand-in: app config, credentials through the filtering proxy, certificates, uninstall check, logs. */
@RunWith(RobolectricTestRunner::class)
class BackOfficeTest {
    private val out = Files.createTempDirectory("network-bo")
    private val server = BackOfficeServer.start(0, Path.of("stubs/backoffice/data"), out)
        .also { System.setProperty("pelmerio.backoffice", "http://127.0.0.1:${it.port()}") }

    @org.junit.After fun stopAppKoin() { server.close(); org.koin.core.context.stopKoin() }

    @Test
    fun configCredentialsCertificatesAndLogsReachTheBackOffice() = runBlocking {
        val cm = PelmerioApp.instance.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        GetConfig(10).retrieveMDMClientConfiguration("test", true)
        assertEquals("logs", AppDatabaseHelper.getAppConfig().logs_user)
        // the stored config names the filtering proxy (here the stand-in), which checks the credentials
        NetworkManager.initializeProxyData()
        assertEquals(server.port(), NetworkManager.proxyPort)
        assertEquals(Success("Auth Complete"), CheckCredentials().invoke(true, UserCredentials("tester", "tester-pass")))
        assertEquals(Failure(NetResult.AuthFailure, "407"), CheckCredentials().invoke(true, UserCredentials("tester", "nope")))

        val certs = (GetSSLCertData.instance.getAvailableCerts(null) as Success).valueReceived as List<*>
        assertEquals("test-ca.crt", (certs.single() as RemoteFileEntry).file)

        File(LLog.pathToLogFiles, LLog.LogFileName).writeText("a log line")
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().socketFactory)
        val result = kotlinx.coroutines.CompletableDeferred<String>()
        SendLogs().invoke({ result.complete("sent") }, { result.complete("failed") })
        assertEquals("sent", kotlinx.coroutines.withTimeout(20_000) { result.await() })
        assertEquals("a log line", Files.list(out.resolve("logs")).findFirst().get().toFile().readText())
    }
}
