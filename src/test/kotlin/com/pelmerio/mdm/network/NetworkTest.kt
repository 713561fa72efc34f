package com.pelmerio.mdm.network

import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1's connector: first reachable address wins, a demoted proxy IP is tried last, the attempt limit holds. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    @org.junit.After fun stopAppKoin() = org.koin.core.context.stopKoin()

    private val one = InetAddress.getByName("127.0.0.1")
    private val two = InetAddress.getByName("127.0.0.2")

    @Test
    fun skipsUnreachableAndKeepsDemotedLast() {
        val pool = Executors.newCachedThreadPool()
        ServerSocket(0, 5, one).use { server ->
            val port = server.localPort
            val found = SocketConnector.connect("proxy", arrayOf(two, one), port, pool, 3, 1)
            assertEquals(one, found.address)
            assertTrue(found.socket.isConnected)
            found.socket.close()
            assertNull(SocketConnector.connect("proxy", arrayOf(two, one), port, pool, 1, 1).socket)

            val order = Collections.synchronizedList(ArrayList<IpTimestampPair>())
            order.add(IpTimestampPair().apply { inetAddress = two })
            assertEquals(listOf(two, one), SocketConnector.order(arrayOf(one, two), order).toList())
            order.removeAt(0)
            order.add(IpTimestampPair().apply { inetAddress = two })
            assertEquals(listOf(one, two), SocketConnector.order(arrayOf(two, one), order).toList())
            assertEquals(2, order.size)
        }
        pool.shutdownNow()
    }
}
