/*
 * Takes over a device from an older MDM client in one suspend call. It checks the five inputs,
 * then on the IO dispatcher stores credentials and function mode, disables the global proxy,
 * refetches config, sets location and certificates for some package names, marks setup complete
 * and uninstalls the named package. It then binds to Core and waits on a CompletableDeferred that
 * the ServiceConnection completes. Next it stops Core's proxies and the service, unbinds, rebuilds
 * proxy data, restarts Core and enqueues a policy update. The binding state lives in the object's
 * fields and is reset around each bind.
 */
package com.pelmerio.mdm.backoffice.workers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import androidx.work.WorkManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.CertificatesHandler
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.services.Core
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.network.tasks.GetConfig
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent.inject

/**
 * Single shared instance, so coreService, isBound and connection are shared by all migration
 * calls.
 */
object MigrationManager {

    /**
     * Set by onServiceConnected and set back to null after unbinding, so it is non-null only
     * inside the bind window of startMDMMigration.
     */
    private var coreService: Core? = null
    private var isBound = false
    /**
     * Completed once per binding by onServiceConnected; it is replaced before each bind so a later
     * call waits for its own connection rather than an earlier completion.
     */
    private var connected = CompletableDeferred<Unit>()

    private val helper: Helper by inject(Helper::class.java)

    /**
     * The binder is cast to Core.CoreBinder, so binding to another service throws
     * ClassCastException; onServiceDisconnected clears only isBound, leaving coreService and
     * connected untouched.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            val binder = service as Core.CoreBinder
            coreService = binder.getService()
            isBound = true
            connected.complete(Unit)
        }

        override fun onServiceDisconnected(arg0: ComponentName?) {
            isBound = false
        }
    }

    suspend fun startMDMMigration(username: String,
                                  password: String,
                                  mode: String,
                                  server: String,
                                  packageName: String) {

        // Any empty argument aborts before anything is written; only emptiness is checked here.
        if (username.isEmpty() || password.isEmpty() || mode.isEmpty() || server.isEmpty() || packageName.isEmpty()) {
            // Toasts must be shown on the main thread, hence the switch from the caller's
            // dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(PelmerioApp.applicationContext(), "[-MIG-] Migration failed due to missing or invalid information", Toast.LENGTH_LONG).show()
            }
            return
        }

        withContext(Dispatchers.IO) {
            LLog.D(LLog.GetLogCategory(), "[-MIG-] Storing user credentials")
            // The row id is fixed at 2, so a repeated migration targets the same id; conflict
            // handling is up to the repository's insert.
            AppDatabase.usersRepository.insert(UserDetailsEntity(id = 2, username = username, password = password))

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Storing function mode - $mode")
            // Only the exact string "OWNER" maps to 0; any other non-empty mode, e.g. "owner",
            // maps to 1.
            storeFunctionMode(if (mode == "OWNER") 0 else 1)

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Disable global proxy")
            PelmerioApp.instance.restrictionsManager?.restrictions?.setProxyState(
                Restriction.DISABLED,
                false,
                0
            )

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Fetching application config before testing migration (just in case the other call did not complete)")
            val client = GetConfig()

            client.retrieveMDMClientConfiguration("first_install", true)

            // The location is stored only for this package; an unlisted server host falls through
            // to "United States".
            if (PelmerioApp.instance.applicationContext.packageName == "com.pelmerio.mdm.gt") {
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Storing location - $server")
                val locationName = when (server) {
                    "us-and.server.example" -> "United States"
                    "us-test.server.example" -> "United States"
                    "uk-and.server.example" -> "Europe"
                    "il-and.server.example" -> "Israel"
                    "ca-and.server.example" -> "Canada"
                    "au-and.server.example" -> "Australia"
                    else -> "United States"
                }

                LLog.D(LLog.GetLogCategory(), "[-MIG-] Storing location - $locationName")
                LocationManager().setMainServerFromLocation(locationName)
            }

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Installing new SSL certificates")

            // Certificates are installed for every package except these three;
            // installSSLCertificate swallows its own exceptions, so a failure there does not stop
            // the migration.
            if (PelmerioApp.applicationContext().packageName != "com.pelmerio.mdm.gtsafe" &&
                PelmerioApp.applicationContext().packageName != "com.pelmerio.mdm.tandt" &&
                PelmerioApp.applicationContext().packageName != "com.pelmerio.mdm.mkadosh") {
                installSSLCertificate()
            }

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Storing database records for initial setup")
            // These flags are written before the old client is uninstalled and Core restarted, so
            // they stay set even if a later step throws.
            GlobalSharedPreferences.put("CREDENTIALS_REGISTERED", true).apply()
            helper.updateFilteringUserData()
            GlobalSharedPreferences.put("SETUP_COMPLETE", true).apply()
            GlobalSharedPreferences.put("HAS_SHOWN_LOGIN_ON_FIRST_RUN", true).apply()

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Reinitializing user data")
            helper.updateFilteringUserData()

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Uninstall old mdm client")
            // Runs only when restrictionsManager and its restrictions are both non-null; otherwise
            // this step is skipped without a log.
            PelmerioApp.instance.restrictionsManager?.restrictions?.uninstallPackage(packageName)

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Stopping core service")
            val serviceIntent = Intent(PelmerioApp.instance.applicationContext, Core::class.java)
            // A fresh deferred is created before bindService so that the callback, which may run
            // after this line, completes the one awaited below.
            connected = CompletableDeferred()
            val bindRequested = PelmerioApp.instance.applicationContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)
            // When bindService returns false, no callback will arrive, so the await is skipped;
            // otherwise this coroutine suspends until onServiceConnected runs.
            if (bindRequested) connected.await()

            // Read after the connection callback has run, so it reflects the binding made above.
            if (isBound) {
                // ret is true when the stop sequence finishes, false if stopSelf or anything
                // outside the inner catches throws, and null when coreService is null.
                val ret = coreService?.let { service ->
                    try {
                        try {
                            // A null httpProxy throws here and is caught below, which also skips
                            // interrupting httpProxyThread.
                            service.httpProxy!!.stop()
                            service.httpProxyThread!!.interrupt()
                        }
                        catch (e: Exception) {
                            LLog.D(LLog.GetLogCategory(), "Error while stopping forwarder")
                            e.printStackTrace()
                        }
                        try {
                            // The firewall pair uses safe calls, so absent objects are skipped
                            // without an exception.
                            service.firewallProxy?.stop()
                            service.firewallProxyThread?.interrupt()
                        }
                        catch (e: Exception) {
                            LLog.D(LLog.GetLogCategory(), "Error while stopping forwarder 2")
                            e.printStackTrace()
                        }
                        service.stopSelf()

                        true
                    }
                    catch (e: Exception) {
                        e.printStackTrace()

                        false
                    }
                }
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Stopping CORE ${if(ret == true) "successfully completed" else "FAILED"}")

            } else {
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Core service not bound")
            }
            // Unbinding happens in both branches; clearing isBound and coreService leaves the next
            // migration to start from an unbound state.
            PelmerioApp.instance.applicationContext.unbindService(connection)
            isBound = false
            coreService = null

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Reinitializing proxy data")
            try {
                // A failure here is only logged, so Core is still restarted below.
                NetworkManager.initializeProxyData()
            }
            catch (ex: Exception) {
                LLog.E(LLog.GetLogCategory(), "[-MIG-] Error while initializing proxy server configuration", ex)
            }

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Starting core service")
            // The restart comes after Core's proxies were stopped and the proxy data rebuilt
            // above.
            helper.restartCore()

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Updating policy")
            val workManager = WorkManager.getInstance(PelmerioApp.instance.getApplicationContext())
            // The work is enqueued and not awaited, so this function returns before the policy
            // update runs.
            workManager.enqueue(makeExpeditedWorkRequest("update_policy_manual"))

            LLog.D(LLog.GetLogCategory(), "[-MIG-] Migration - complete")
        }
    }

    /**
     * Writes the mode under app-details key 0x0C on IO, then calls updateRestrictionManager only
     * after that write has finished.
     */
    private suspend fun storeFunctionMode(mode: Int) {
        withContext(Dispatchers.IO) {
            AppDatabaseHelper.updateAppDetails(0x0C, mode)
        }

        PelmerioApp.instance.updateRestrictionManager()
    }

    /**
     * Any exception from getAvailableCertificates is logged without its stack trace and is not
     * rethrown.
     */
    private suspend fun installSSLCertificate() {
        withContext(Dispatchers.IO) {
            try {
                CertificatesHandler.instance.getAvailableCertificates()
            }
            catch (ex: Exception) {
                LLog.D(LLog.GetLogCategory(), "[-MIG-] Error while installing SSL certificate on migration")
            }
        }
    }

    /** Incomplete migration data or an unsupported mode: nothing is migrated; the user sets the app up as on a fresh install. */
    fun startMDMMigrationFallback() =
        LLog.W(LLog.GetLogCategory(), "[-MIG-] Migration data incomplete: setup runs as on a fresh install")
}
