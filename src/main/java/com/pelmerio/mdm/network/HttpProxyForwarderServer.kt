/*
 * Runs a local HTTP proxy listener on a fixed port. start() blocks its calling thread in an accept
 * loop and hands each client socket to an HttpProxyThread on a cached thread pool. The loop ends
 * when stop() clears isRunning, closes the socket and shuts the pool down. Handler threads get
 * this object, which exposes the proxy credentials and AES key read from the app's shared helper.
 */
package com.pelmerio.mdm.network

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import java.net.ServerSocket
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import kotlinx.coroutines.runBlocking

class HttpProxyForwarderServer {

    val helper = PelmerioApp.instance.helper
    var serverListenSocket: ServerSocket? = null
    var executor: ExecutorService? = null
    /**
     * Volatile so that a stop() call from another thread is seen by the accept loop in start().
     */
    @Volatile
    var isRunning = false

    /**
     * The synchronized wrapper guards single calls only; iterating over the list still needs a
     * manual lock on it.
     */
    @JvmField val syncronizedProxyIpList: MutableList<IpTimestampPair> = Collections.synchronizedList(ArrayList())

    //Functions:
    /**
     * Get AesKey
     * */
    fun GetProxyAesKey():String {
        // The key is returned only when the system user is marked encrypted; otherwise the result
        // is an empty string.
        return if(helper.getUserEncrypted(userPrioritySignature = Helper.SYSTEM_USER_SIGN)) {
            helper.getUserEncryptkey(userPrioritySignature = Helper.SYSTEM_USER_SIGN)
        } else { "" }
    }

    /**
     * Get Proxy Password
     * */
    fun GetProxyPassword(): String {

        // If the filtering data is not loaded yet, it is fetched with runBlocking, which blocks
        // the calling thread until the update finishes.
        if(helper.filteringUserData == null) runBlocking { helper.updateFilteringUserData() }
        val password = helper.filteringUserData?.password
        if(password != null)
            return password

        // Without a stored password, a fixed default string is returned instead of null.
        return "filtering_password"
    }

    /**
     * Get Proxy Username
     * */
    fun GetProxyUsername(): String? {
        return helper.filteringUsername
    }


    //Initial Starter
    fun start() {

        // A second call while the loop is running returns at once, so only one listener exists.
        if (isRunning) {
            return
        }

        try {
            //Global catcher
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
                LLog.E(TAG, "Caught an unhandled exception from thread " + thread.id + ". Error=" + ex.message + ". Details=" + ex.toString())
                // After logging, the exception is passed on to the previous handler, so the
                // existing crash behaviour is kept.
                previousHandler?.uncaughtException(thread, ex)
            }

            // Start the server to listen to the port.
            serverListenSocket = ServerSocket(HTTP_PROXY_FORWARDER_PORT)
            val localAddress = serverListenSocket!!.getInetAddress().hostAddress
            val localPort = serverListenSocket!!.localPort
            val threadPool: ExecutorService = Executors.newCachedThreadPool()
            executor = threadPool
            if (LLog.ShouldLog(LLog.Level.Info)) {
                LLog.I(TAG, "Starting  http proxy on: $localAddress:$localPort")
            }
            // Set only after the socket and pool exist, so a later stop() has both to close.
            isRunning = true
            while (isRunning) {
                try {
                    // accept() blocks. When stop() closes the socket, accept() throws and control
                    // lands in the catch below.
                    val clientConnection = serverListenSocket!!.accept()
                        ?: continue

                    //log new connection
                    val clientAddress = clientConnection.inetAddress.hostName
                    val clientPort = clientConnection.port
                    if (LLog.ShouldLog(LLog.Level.Debug)) {
                        LLog.D(TAG, "Accepted new connection. $clientAddress:$clientPort")
                    }

                    //Split each connection into its own thread.
                    val newProxyThread = HttpProxyThread(this, clientConnection, threadPool)
                    threadPool.execute(newProxyThread)

                    //Log status
                    if (threadPool is ThreadPoolExecutor
                        && LLog.ShouldLog(LLog.Level.Debug)) {
                        LLog.D(TAG, "Number of threads in the thread pool: ${threadPool.activeCount}")
                    }
                } catch (ex: Exception) {
                    if (LLog.ShouldLog(LLog.Level.Error)) {
                        LLog.E(TAG, "Failed to accept http proxy server:$ex")
                    }
                    if (isRunning) stop()
                    break
                }
            }
        } catch (ex: Exception) {
            if (LLog.ShouldLog(LLog.Level.Error)) {
                LLog.E(TAG, "Failed to start the http proxy on port $HTTP_PROXY_FORWARDER_PORT. Error:$ex")
            }
        }
    }


    fun stop() {
        // Cleared first so the accept loop exits instead of treating the socket close as a new
        // error.
        isRunning = false
        try {
            if (serverListenSocket != null) {
                serverListenSocket!!.close()
            }
            serverListenSocket = null
        } catch (ex: Exception) {
            LLog.W(TAG, "failed to close the server socket:$ex")
        }
        try {
            if (executor != null) {
                // shutdownNow() interrupts the running connection threads and drops queued ones.
                executor!!.shutdownNow()
            }
        } catch (ex: Exception) {
            LLog.W(TAG, "failed to close the thread pool:$ex")
        }
    }

    companion object {
        private const val TAG = LLog.TAG + " HttpProxyForwarder"
        private const val HTTP_PROXY_FORWARDER_PORT = 23435
    }
}
