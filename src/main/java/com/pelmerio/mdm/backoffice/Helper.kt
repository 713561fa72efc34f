package com.pelmerio.mdm.backoffice

import android.content.Context
import android.widget.ProgressBar
import androidx.lifecycle.LifecycleOwner
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.workers.DownloadWorker
import com.pelmerio.mdm.db.entities.Server
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.interfaces.ServiceApps
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.pm.ApplicationInfo
import android.content.Intent
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.entities.ManagedApp
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import com.pelmerio.mdm.backoffice.objects.Provider
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.backoffice.services.Core
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Credentials
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's service facade: the stored configuration, the filtering user and the device keys, read through the
 * top-level step functions of this package. Its getters wrap those suspend reads in runBlocking.
 */
class Helper(val context: Context = PelmerioApp.applicationContext()) {

    /** The filtering user, read lazily by the proxy (refreshFilteringUserData). */
    var filteringUserData: UserDetailsEntity? = null

    val filteringUsername: String?
        get() {
            if (filteringUserData == null) runBlocking { updateFilteringUserData() }
            return filteringUserData?.username
        }

    suspend fun updateFilteringUserData() = refreshFilteringUserData()

    /** True once the user has stored filtering credentials of their own (not the defaults). */
    val filteringCredentialsRegistered: Boolean
        get() = runBlocking { loadFilteringUserOnIo() }?.let {
            it.username != Preferences.defaultFilteringCredentials.username
        } ?: false

    fun getConfigServer(): String = runBlocking { storedConfigServer() }

    fun getConfigPort(): Int? = runBlocking { storedConfigPort() }

    @get:JvmName("configServer")
    val configServer: String get() = getConfigServer()

    @get:JvmName("configPort")
    val configPort: Int? get() = getConfigPort()

    fun getProxyServer(): String = runBlocking { proxyServer() }

    fun getProxyPort(): Int? = runBlocking { proxyPort() }

    fun getProxyDisabledTemporary(): Boolean? = runBlocking { proxyDisabledTemporary() }

    fun getUserEncrypted(userPrioritySignature: String = SYSTEM_USER_SIGN): Boolean = runBlocking { userEncrypted() }

    fun getUserEncryptkey(userPrioritySignature: String = SYSTEM_USER_SIGN): String = runBlocking { userEncryptKey() }

    /** Basic authorization header of the filtering user, for the back-office calls. */
    suspend fun getConnAuth(): String = storedFilteringUser().let { Credentials.basic(it.username.orEmpty(), it.password.orEmpty()) }

    suspend fun getInstanceID(): String? = instanceId()

    @get:JvmName("currentDateAndTime")
    val currentDateAndTime: String get() = getCurrentDateAndTime()

    fun getCurrentDateAndTime(): String = SimpleDateFormat("MMMM dd yyyy hh:mm aa", Locale.getDefault()).format(Date())

    /** Firewall lists of the stored policy: 0 allow, 1 deny, 2 redirect, 3 redirect exceptions. */
    fun getFirewallList(i: Int): List<String>? = runBlocking { firewallPolicyConfig() }?.let {
        when (i) {
            0 -> it._fireallow
            1 -> it._firedeny
            2 -> it._fireredirect
            3 -> it._fireredirectexception
            else -> null
        }
    }

    /** A new server-change code, then sent with the other keys (NetworkManager.sendUniqueKeys). */
    suspend fun refreshSk() = refreshSkInsert(refreshSkCurrentAppDetails().apply { sKey = newKey() })

    /** A new debug-mode code. */
    suspend fun refreshDk() = refreshDkInsert(refreshDkCurrentAppDetails().apply { dKey = newKey() })

    /** A new build-type code. */
    suspend fun refreshBtk() = refreshBtkInsert(refreshBtkCurrentAppDetails().apply { btKey = newKey() })

    private fun newKey() = (100000..999999).random().toString()

    /** The Gentech build (package com.pelmerio.mdm.gt) takes the server-location step. */
    fun isGentech(): Boolean = context.packageName == "com.pelmerio.mdm.gt"
    /** Support contact details for the given package (SupportInfo.kt). */
    fun getSupportInfo(packageName: String): Provider = runBlocking { supportInfo(packageName) }

    /** Fetches and applies the policy from the back office now: the expedited policy update with this reason, one at a time (KManager's
     *  firewall rules ask for it at each apply, so the update it runs adds no other). */
    suspend fun fromRemote(reason: String) { WorkManager.getInstance(context).enqueueUniqueWork(reason, androidx.work.ExistingWorkPolicy.KEEP, com.pelmerio.mdm.backoffice.workers.makeExpeditedWorkRequest(reason)) }

    /** Asks Knox to activate the app's licence; the result comes back as a broadcast to ReceiverLicense, then on RxBus. */
    suspend fun activateKnox() =
        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(GlobalSharedPreferences.getString("KNOX_LICENSE_KEY", ""))

    /** Activates the Knox licence again, off the caller's thread (rearmKnox.kt). */
    fun rearmKnox() {
        PelmerioApp.instance.applicationScope.launch { reactivateKnox() }
    }

    /** Opens the user's e-mail app with a message to the given address (the apps manager's support e-mail). */
    fun sendEmail(email: String?, subject: String, message: String) = try { context.startActivity(
        android.content.Intent(android.content.Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")).putExtra(android.content.Intent.EXTRA_EMAIL, arrayOf(email))
            .putExtra(android.content.Intent.EXTRA_SUBJECT, subject).putExtra(android.content.Intent.EXTRA_TEXT, message).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: android.content.ActivityNotFoundException) { LLog.E(LLog.GetLogCategory(), "No app to send the e-mail", e) }

    companion object {
        const val SYSTEM_USER_SIGN = "system"

        suspend fun getCurrentPolicyConfig(): PolicyConfig? = storedPolicyConfig()

        fun getApps(type: Int) = Helper().getApps(type)

        /** Fetches the Firebase messaging token and stores it (updateFirebaseId); a failure is only logged. */
        suspend fun getFirebaseID() = try {
            updateFirebaseId(withContext(Dispatchers.IO) { Tasks.await(FirebaseMessaging.getInstance().token, 10, TimeUnit.SECONDS) })
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(), "[UP] No Firebase id", e)
        }

        /** The region the servers were last set from (LocationManager stores it as CURRENT_COUNTRY). */
        fun getCurrentServerId(): String? = GlobalSharedPreferences.getString("CURRENT_COUNTRY", "")
    }

    /** The app-wide preferences. */
    fun getSP() = GlobalSharedPreferences

    /** Installed apps with their enabled state: 0 user apps, 1 system apps. */
    fun getApps(type: Int): List<ManagedApp> = context.packageManager.getInstalledApplications(0)
        .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM != 0) == (type == 1) }.map { ManagedApp(it.packageName, it.enabled) }

    /** The region shown as the current server (DashboardFragmentDevInfo reads CURRENT_COUNTRY). */
    fun setCurrentServerCountry(country: String?) = GlobalSharedPreferences.put("CURRENT_COUNTRY", country)

    /** Tells the back office the client stopped enforcing (devAdminDisabled, sdkInactive), as a report event. */
    fun sendStopReport(reason: String) {
        PelmerioApp.instance.applicationScope.launch { NetworkManager.sendReport(getInstanceID(), mapOf("stop" to reason)) }
    }

    /** The group the back office files this app's configuration and updates under: its package name. */
    fun getPackageNameGroup(): String = context.packageName

    /** Starts the Core service, which hosts the local proxies. */
    fun activateCore() { context.startService(Intent(context, Core::class.java)) }

    /** Stops and starts the Core service, so its proxies pick up new settings. */
    fun restartCore() { context.stopService(Intent(context, Core::class.java)); activateCore() }

    /** The policy step "sending apps": user, system and disabled apps to the back office (altUpdateSendApps). */
    suspend fun applyAppRestrictions(userApps: List<String>, systemApps: List<String>, disabledApps: List<String>) =
        altUpdateSendApps(this, userApps.map(::UsrAppDetail), systemApps.map(::UsrAppDetail), ArrayList(disabledApps))

    suspend fun sendAppsToServer(scope: CoroutineContext, userApps: List<UsrAppDetail>, systemApps: List<UsrAppDetail>, disabledApps: ArrayList<String>) =
        withContext(scope + Dispatchers.IO) {
            try {
                val imei = getInstanceID().orEmpty()
                val port = configPort
                val gson = Gson()
                NetworkApi("${if (port == 5001) "http" else "https"}://$configServer:$port").getInstance().build().create(ServiceApps::class.java)
                    .sendApplicationList(getConnAuth(), imei, imei, getCurrentPolicyConfig()?.apps_management_enabled.toString(),
                        gson.toJson(userApps), gson.toJson(systemApps), gson.toJson(disabledApps)).code()
            } catch (e: Exception) {
                LLog.E(LLog.GetLogCategory(), "[UP] Sending apps failed", e)
            }
        }

    /** Downloads an APK through DownloadWorker (tagged with its file name), which installs it; owner and progressBar show its progress. */
    fun startAPKDownload(url: String, path: String, fileName: String, owner: LifecycleOwner? = null, progressBar: ProgressBar? = null,
                         finishAction: (() -> Unit)? = null, cancelAction: (() -> Unit)? = null) {
        val wm = WorkManager.getInstance(context)
        wm.enqueue(OneTimeWorkRequestBuilder<DownloadWorker>().addTag(fileName).setInputData(workDataOf("DOWNLOAD_TYPE" to "TYPE_APK",
            "DOWNLOAD_URL" to url, "DOWNLOAD_PATH" to path, "DOWNLOAD_FILE_NAME" to fileName)).build())
        if (owner != null && progressBar != null) {
            val observer = StartAPKDownloadLambda(Ref.ObjectRef<String?>().apply { element = fileName }, progressBar, finishAction, cancelAction,
                url.contains(context.packageName))
            wm.getWorkInfosByTagLiveData(fileName).observe(owner) { observer(it) }
        }
    }

    fun setTempValue(key: String, value: String) = GlobalSharedPreferences.put(key, value)

    /** True when the server takes a connection within 5 s (the server-change checks). */
    suspend fun testProxyServer(server: Server) = withContext(Dispatchers.IO) {
        runCatching { Socket().use { it.connect(InetSocketAddress(server.host, server.port.toInt()), 5000) } }.isSuccess
    }

    suspend fun testConfigServer(server: Server) = testProxyServer(server)

    /** Turns the global proxy back on unless the user turned it off for a while. */
    suspend fun armProxy() {
        if (getProxyDisabledTemporary() == true) return
        PelmerioApp.instance.restrictionsManager?.helper?.setProxyState(Restriction.ENABLED, true, 0)
        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", true)
    }

    /** Uninstall: the back end restores the apps (counted on pb) and removes its restrictions and admin. */
    suspend fun uninstallMain(pb: ProgressBar?) = PelmerioApp.instance.restrictionsManager?.helper?.removeDefaultRestrictions(pb)

    /** The alpha update channel's password (policy _update_alpha_pass). */
    fun getAlphaPass(): String? = runBlocking { storedPolicyConfig() }?._update_alpha_pass

    /** Whether the Core service (the local proxies) runs. */
    fun isConnected(): Boolean = Core.isStarted

    /** Reconnects to the servers of the given region: Core restarts on the servers stored for it. */
    fun connectTo(serverId: String?, source: String, logCategory: String) {
        LLog.I(logCategory, "[-CORE-] $source: connecting to $serverId")
        restartCore()
    }

    /** Applies the stored policy again (settings' "sync policy"). */
    suspend fun applyPolicy(type: Int) = com.pelmerio.mdm.backoffice.applyPolicy { }
}
