package com.pelmerio.mdm.network

import android.util.Base64
import com.google.gson.Gson
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Utils
import com.pelmerio.mdm.backoffice.services.Core
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J1 through Core: the local proxy on 23435 bypasses, blocks or forwards (Basic, AES) as the stored policy says; its request parsing. */
@RunWith(RobolectricTestRunner::class)
class ProxyTest {
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val proxyIv = ByteArray(16) { it.toByte() }
    private val seen = Collections.synchronizedList(ArrayList<String>())

    /** Plays both the origin and the remote filtering proxy: asks for the AES login on a first AES try, else answers "hi". */
    private val upstream = ServerSocket(0).also { ss ->
        thread(isDaemon = true) {
            while (true) ss.accept().use { s ->
                val head = StringBuilder()
                while (!head.endsWith("\r\n\r\n")) head.append(s.getInputStream().read().takeIf { it >= 0 }?.toChar() ?: break)
                seen += head.toString()
                s.getOutputStream().write((if ("X-Pelmerio-MAuthKey: 0" !in head) "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nhi"
                    else "HTTP/1.1 407 Proxy Authentication Required\r\nX-Livigent-MAuthIV: ${Base64.encodeToString(proxyIv, Base64.NO_WRAP)}\r\n\r\n").toByteArray())
            }
        }
    }

    private fun through(request: String): String = Socket("127.0.0.1", 23435).use { s ->
        s.soTimeout = 10_000
        s.getOutputStream().write(request.toByteArray())
        String(s.getInputStream().readBytes())
    }

    @Test
    fun requestsAreBypassedBlockedOrForwardedWithTheirLogin() = runBlocking {
        AppDatabase.policyConfigRepository.insert(Gson().fromJson("""{"_domain_block_exception":["blocked.example"]}""", PolicyConfig::class.java))
        AppDatabase.usersRepository.insert(UserDetailsEntity(2, "tester", "tester-pass"))
        NetworkManager.proxyServer = "127.0.0.1"
        NetworkManager.proxyPort = upstream.localPort
        PelmerioApp.instance.helper.activateCore()
        Robolectric.buildService(Core::class.java, shadowOf(PelmerioApp.instance).nextStartedService).create()
        assertTrue(Core.isStarted)
        repeat(50) { if (runCatching { Socket("127.0.0.1", 23435).close() }.isFailure) Thread.sleep(100) }

        val port = upstream.localPort
        // loopback is always bypassed: straight to the origin, in origin form, without a proxy login
        assertTrue(through("GET http://127.0.0.1:$port/direct HTTP/1.1\r\nHost: 127.0.0.1:$port\r\n\r\n").endsWith("hi"))
        assertTrue(seen.last().startsWith("GET /direct HTTP/1.1") && "Proxy-Authorization" !in seen.last())
        // a domain on the policy's block list: the connection is closed unanswered
        assertEquals("", through("GET http://blocked.example/ HTTP/1.1\r\nHost: blocked.example\r\n\r\n"))
        assertEquals(1, seen.size)
        // any other host goes to the filtering proxy with the filtering user's Basic login
        assertTrue(through("GET http://filtered.example/ HTTP/1.1\r\nHost: filtered.example\r\n\r\n").endsWith("hi"))
        assertTrue(seen.last(), "Proxy-Authorization: Basic dGVzdGVyOnRlc3Rlci1wYXNz\r\n" in seen.last())

        // with an AES key in the app config: a first try, then the login encrypted with the key and the proxy's IV
        val key = "0123456789abcdef"
        AppDatabase.appConfigRepository.insertAppConfig(AppDatabase.appConfigRepository.getAppConfig().first().copy(s_key = key, t_encrypt = true))
        assertTrue(through("GET http://filtered.example/ HTTP/1.1\r\nHost: filtered.example\r\n\r\n").endsWith("hi"))
        assertTrue(seen[seen.size - 2], "X-Pelmerio-MAuthKey: 0\r\n" in seen[seen.size - 2])
        val login = Regex("X-Pelmerio-MAuthKey:(\\S+)").find(seen.last())!!.groupValues[1]
        val aes = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(proxyIv)) }
        assertEquals("tester:tester-pass", String(aes.doFinal(Base64.decode(login, 0))))
    }

    @Test
    fun parsesTheRequestHeaderAndBody() {
        val host = StringBuffer(); val url = StringBuffer(); val verb = StringBuffer(); val version = StringBuffer(); val agent = StringBuffer()
        // a later header naming a host, and a header byte above 127
        val request = "POST http://a.example:8080/form HTTP/1.0\r\nHost: a.example:8080\r\nUser-Agent: WhatsApp/2\r\nReferer: http://localhost:8080/x\r\nX-Name: caf\u00e9\r\nContent-Length: 5\r\n\r\nhello"
        val data = HttpProxyThread.getHTTPData(BufferedInputStream(request.byteInputStream(Charsets.ISO_8859_1)), host, url, verb, version, agent)
        assertEquals(listOf("a.example:8080", "http://a.example:8080/form", "POST", "HTTP/1.0", "WhatsApp/2"), listOf(host, url, verb, version, agent).map { it.toString() })
        assertEquals(request, String(data, Charsets.ISO_8859_1))
        assertEquals(request.indexOf("\r\n\r\n") + 2, HttpProxyThread.findFirstEmptyLine(data))
        // an AES proxy that closes the connection before any byte gives no reply ("0"), not a success ("1")
        assertEquals("0", Utils.AesAuth.GetIvResponse(ByteArray(0).inputStream(), ByteArrayOutputStream()))
    }
}
