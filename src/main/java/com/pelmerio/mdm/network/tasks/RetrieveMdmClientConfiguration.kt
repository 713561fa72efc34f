/*
 * RetrieveMdmClientConfiguration fetches the app configuration from the server and saves it
 * through appConfigRepository. It writes one UpdatesHistoryEntity row recording whether the update
 * succeeded, and posts progress messages to RxBus as snackbar events. On requests that are not
 * initial, a remote main host that differs from the local one is replaced with the local host and
 * port. In that case the config path and port come from getConfig.helper.
 */
package com.pelmerio.mdm.network.tasks

import androidx.core.content.ContextCompat
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.RxBus
import com.pelmerio.mdm.backoffice.RxEvent
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.db.entities.UpdatesHistoryEntity
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.PelmerioApp.Companion.applicationContext

/**
 * getConfig only provides helper values (timestamp, config server and port). reason is stored in
 * the history row, and initialRequest picks between storing the remote config as is or merging it.
 */
class RetrieveMdmClientConfiguration(
    private val getConfig: GetConfig,
    private val reason: String,
    private val initialRequest: Boolean
) {
    suspend fun retrieve() {
        // The row starts as failed, and only the two store branches set it true. It is inserted
        // once, either in the offline branch or at the end.
        val theRecord = UpdatesHistoryEntity(false, "APP_CONFIG", getConfig.helper.currentDateAndTime, reason)

        if (!NetworkManager.isDeviceConnected()) {
            theRecord.updatestatus = false
            LLog.E(LLog.GetLogCategory(),"[-APPCONFIG-] [NOT CONNECTED] record: $theRecord")
            AppDatabase.updatesHistoryRepository.insertRecord(theRecord)
            publishSnackbar("No internet connection available.\nCould not retrieve app configuration!")
            return
        }

        publishSnackbar("Please wait while updating app configuration...")

        try {
            val remoteConfig = GetConfigApplication().retrieve()

            // A null config stores nothing and leaves the row failed. The row is still written,
            // and no result snackbar follows the waiting message.
            if (remoteConfig == null) {
                LLog.E(LLog.GetLogCategory(),"[-APPCONFIG-] Received null app config")
            } else if (initialRequest) {
                AppDatabase.appConfigRepository.insertAppConfig(remoteConfig)
                theRecord.updatestatus = true
                theRecord.updatestatus = true
                publishSnackbar("Configuration updated")
            } else {
                // If the hosts match, the remote config is stored unchanged with config_updated.
                // If they differ, for example local "a" and remote "b", the stored config keeps
                // host "a", the local port and the helper's config path and port, and shows
                // config_refreshed.
                var cfgSnackMessageId = R.string.config_updated
                val localConfig = AppDatabaseHelper.getAppConfig()
                if (localConfig.main_host != remoteConfig.main_host) {
                    LLog.D(LLog.GetLogCategory(),
                        "[-SRV-] Different default proxy server received from remote. Will preserve current!"
                    )
                    LLog.D(
                        LLog.GetLogCategory(),
                        "[-SRV-] Srv = ${remoteConfig.main_host} | Local = ${localConfig.main_host} !"
                    )
                    remoteConfig.main_host =
                        localConfig.main_host
                    // The remote config holds ports as strings, so the local port is converted
                    // with toString.
                    remoteConfig.main_port =
                        localConfig.main_port.toString()

                    remoteConfig.main_cfg_path = getConfig.helper.configServer

                    remoteConfig.main_cfg_port = getConfig.helper.configPort.toString()

                    cfgSnackMessageId = R.string.config_refreshed
                }
                AppDatabase.appConfigRepository.insertAppConfig(remoteConfig)
                theRecord.updatestatus = true
                publishSnackbar(applicationContext().getString(cfgSnackMessageId))
            }
        } catch (e: Exception) {
            LLog.E(LLog.GetLogCategory(),"[-APPCONFIG-] Error while updating app configuration")
            theRecord.updatestatus = false
        }

        // Runs for every connected outcome, so each connected call adds exactly one history row.
        AppDatabase.updatesHistoryRepository.insertRecord(theRecord)
    }

    /**
     * Message colors are read from app resources at publish time using the application context.
     */
    private fun publishSnackbar(message: String) {
        RxBus.publish(
            RxEvent.SnackbarEvent(
                message,
                backColor = ContextCompat.getColor(applicationContext(), R.color.colorBottomNavBarBackground),
                textColor = ContextCompat.getColor(applicationContext(), R.color.colorDashboardTextHint)
            )
        )
    }
}
