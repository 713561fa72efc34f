/*
 * Looks up and downloads an app update in two steps. getUpdateVersion asks a key-value service for
 * the version published for this device's package group and build type, and fills the buildType,
 * group and version fields. It also stores that version under "UPDATE_VERSION". getUpdate then
 * builds the download URL from that key, the package name and the channel folder, sets
 * NEED_RESTART, and passes the download to the helper. getUpdateVersion therefore has to run
 * first, or the file name falls back to "error.apk".
 */
package com.pelmerio.mdm.backoffice.workers

import android.accounts.NetworkErrorException
import android.widget.ProgressBar

import androidx.lifecycle.LifecycleOwner

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.network.Failure
import com.pelmerio.mdm.network.NetResponse
import com.pelmerio.mdm.network.NetworkApi
import com.pelmerio.mdm.network.Success
import com.pelmerio.mdm.network.interfaces.RetrieverKVP

import goldzweigapps.com.core.preferences.GlobalSharedPreferences

import java.util.Locale

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class UpdateManager : KoinComponent {

    /**
     * Filled by getUpdateVersion: a build_type of "Beta" gives "version_Beta".
     */
    var buildType: String = ""
    var version: String? = null
    var group: String = ""
    /**
     * Resolved lazily through Koin on first use, with synchronized initialization.
     */
    private val helper: Helper by inject(
        mode = LazyThreadSafetyMode.SYNCHRONIZED
    )

    suspend fun getUpdate(owner: LifecycleOwner?, progressBar: ProgressBar?, finishAction: (() -> Unit)?, cancelAction: (() -> Unit)? = null) {
        // Update channel is the stored build type in lower case, "stable" when none is stored
        var channel = "stable"

        runBlocking {
            withContext(Dispatchers.IO) {
                // With no stored details or a null build_type, the channel stays "stable"; "BETA"
                // becomes "beta".
                AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()?.build_type?.let {
                    channel = it.lowercase(
                        Locale.getDefault()
                    )
                }
            }
        }

        // A stored value "12" gives "12.apk".
        val serverVersion = GlobalSharedPreferences.getString("UPDATE_VERSION", "error") + ".apk"
        val channelPath = AppDatabaseHelper.getUpdateFolder(channel)
        LLog.D(LLog.GetLogCategory(), "[Update] channel path -> $channelPath")

        val serverPath = "https://updates.example/dl/mdm/" + PelmerioApp.instance.packageName + "/" + channelPath + "/" + serverVersion
        val apkDownloadPath = PelmerioApp.getInstance().applicationContext.cacheDir.absolutePath
        LLog.D(LLog.GetLogCategory(), "[Update] serverVersion -> $serverVersion")
        LLog.D(LLog.GetLogCategory(), "[Update] serverPath path -> $serverPath")
        LLog.D(LLog.GetLogCategory(), "[Update] apkDownloadPath path -> $apkDownloadPath")
        // The restart flag is set before the download starts, whatever the download's outcome.
        GlobalSharedPreferences.put("NEED_RESTART", true)
        GlobalSharedPreferences.apply()
        helper.startAPKDownload(
            serverPath,
            apkDownloadPath,
            serverVersion,
            owner = owner,
            progressBar = progressBar,
            finishAction = finishAction,
            cancelAction = cancelAction)
    }

    /**
     * Returns Success carrying the server version string, or Failure when the device is offline or
     * the response status is outside 200..300.
     */
    suspend fun getUpdateVersion(): NetResponse {
        val service = NetworkApi("https://updates.example").getInstance().build()
            .create(RetrieverKVP::class.java)

        // When offline, it returns before any database or network work.
        if (!NetworkManager.isDeviceConnected()) {
            return Failure(NetworkErrorException(), null)
        }
        // first() suspends until app details are emitted and throws NoSuchElementException if the
        // flow completes empty.
        val appDetails = AppDatabase.appDetailsRepository.getAppDetails().first()
        buildType = "version_${appDetails.build_type}"
        group = helper.getPackageNameGroup()
        // The installed versionCode is only logged; it is not compared here.
        val currentAppVersion = PelmerioApp.instance.packageManager.getPackageInfo(PelmerioApp.instance.packageName, 0).versionCode
        LLog.D(LLog.GetLogCategory(), "[Update] buildType -> $buildType")
        LLog.D(LLog.GetLogCategory(), "[Update] group -> $group")
        LLog.D(LLog.GetLogCategory(), "[Update] version on device -> $currentAppVersion")
        val result = service.getKey("updates@updates.example", "PASSWORD_PLACEHOLDER", group, buildType)

        return if (result.raw().code in 200..300) {
            val resultKey = result.body()
            // The version is the first entry of result; a null body or result gives null, which
            // toString turns into "null" for storage and the Success value.
            version = resultKey?.result?.get(0)
            helper.setTempValue("UPDATE_VERSION", version.toString())
            LLog.D(LLog.GetLogCategory(), "[Update] version on server -> $version")
            Success(version.toString())
        } else {
            LLog.E(
                LLog.GetLogCategory(),
                "[Update] error -> " + result.raw().message
            )
            LLog.E(
                LLog.GetLogCategory(),
                "[Update] error -> " + result.body() + ", " + result.raw().code + ", " + result.errorBody()
            )
            Failure(UnsupportedOperationException(), result.raw().message)
        }
    }
}
