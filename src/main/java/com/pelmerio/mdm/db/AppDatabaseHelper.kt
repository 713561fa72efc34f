/*
 * Reads and updates the stored app configuration, app details, policy and setup settings through
 * the AppDatabase repositories, running the database work on the IO dispatcher. Each update reads
 * the first row the repository flow emits, changes only the chosen fields and writes the whole row
 * back. getFunctionType returns the stored device function mode when one is set. Otherwise it
 * falls back to a value detected from the device model, the brand and the API version reported by
 * KManager.
 */
package com.pelmerio.mdm.db

import android.os.Build
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.enums.Brand
import com.pelmerio.mdm.backoffice.handlers.KManager
import com.pelmerio.mdm.db.entities.AppConfigFromRemote
import com.pelmerio.mdm.db.entities.PolicyConfig
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull

object AppDatabaseHelper {

    suspend fun getAppConfig(): AppConfigFromRemote =
            withContext<AppConfigFromRemote>(Dispatchers.IO) {
                // first() suspends until the flow emits and throws if the flow completes empty, so
                // callers need a config row to exist already.
                return@withContext AppDatabase.appConfigRepository.getAppConfig().first()
            }

    internal suspend fun updateServersToDB(
        valueHost: String?,
        valuePort: String?,
        valueConfigHost: String?,
        valueConfigPort: String? = null){
        withContext(Dispatchers.IO) {
            // A null argument keeps the stored value of its field, because only the non-null
            // arguments overwrite fields before the row is written back.
            var appConfig = AppDatabase.appConfigRepository.getAppConfig().first()
            valueHost?.let { appConfig.main_host = it }
            valuePort?.let { appConfig.main_port = it}
            valueConfigHost?.let {appConfig.main_cfg_path = it }
            valueConfigPort?.let { appConfig.main_cfg_port = it }
            AppDatabase.appConfigRepository.insertAppConfig(appConfig)
        }
    }

    suspend fun getFunctionType(): Int {
        var functionType: Int? = withContext(Dispatchers.IO) {
            AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()?.deviceFunctionMode
        }
        // Detection runs even when a stored mode exists, and the value is used only for logging
        // and as the fallback.
        val detectedType = if(Build.MODEL.contains("SM-A032"))  0 else getTypeByBrandAndApiVersion()

        LLog.D(LLog.GetLogCategory(), "[-FT-] Function type (brand) = $detectedType")

        // Null and -1 both mean the mode is unset. For example, a stored 1 is returned as it is,
        // while a stored -1 on an SM-A032 model returns 0.
        if (functionType == null || functionType == -1) {
            functionType = detectedType
        }

          return functionType
    }


    suspend fun getTypeByBrandAndApiVersion() : Int {
        try {
            return withContext(Dispatchers.IO) {
                var ret = 0

                // The device counts as Samsung if either BRAND or MANUFACTURER contains the
                // lowercase text; every other device takes the generic branch and returns 0.
                val brand : Brand = when {
                    Build.BRAND.contains("samsung".lowercase(Locale.getDefault())) -> Brand.Samsung
                    Build.MANUFACTURER.contains("samsung".lowercase(Locale.getDefault())) -> Brand.Samsung
                    else -> Brand.Generic
                }

                when (brand) {
                    Brand.Samsung -> {
                        val kManager = KManager()
                        val apiVersion = kManager.specificApiVersion
                        // Only API versions 17 through 37 give mode 1. For example, version 40 is
                        // logged as generic Samsung and returns 0.
                        if (apiVersion >= 17 && apiVersion < 38) {
                            LLog.D(LLog.GetLogCategory(), "[-FT-] Device is Samsung ($apiVersion)")
                            ret = 1
                        } else {
                            LLog.D(LLog.GetLogCategory(), "[-FT-] Device is Samsung but generic ($apiVersion)")
                        }
                    }
                    else -> {
                        LLog.D(LLog.GetLogCategory(), "[-FT-] Device is Generic")
                    }
                }
                return@withContext ret
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops when cancelled, rather than
            // being treated as a failed check.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as one from KManager, is logged and reported as the generic
            // mode 0.
            LLog.D(LLog.GetLogCategory(), "[-FT-] Brand/API check failed: ${e.message}")
            return 0
        }
    }

    suspend fun getUpdateFolder(channel: String): String {
        // An unknown channel falls back to the stable folder, and a null column gives an empty
        // string. Unlike the other reads, this one runs on the caller's dispatcher.
        return when (channel) {
            "stable" -> AppDatabase.appConfigRepository.getAppConfig().first().update_app_channel_stable ?: ""
            "alpha" -> AppDatabase.appConfigRepository.getAppConfig().first().update_app_channel_alpha ?: ""
            "beta" -> AppDatabase.appConfigRepository.getAppConfig().first().update_app_channel_beta ?: ""
            else  -> AppDatabase.appConfigRepository.getAppConfig().first().update_app_channel_stable ?: ""
        }
    }

    /**
     * Update the database for app details by case.
     *
     * cases:
     *  0x00 = versionCode: long
     *  0x01 = instanceID: String
     *  0x02 = fireID: String
     *  0x03 = uKey: String
     *  0x04 = pKey: String
     *  0x05 = dKey: String
     *  0x06 = deviceInfo: String
     *  0x07 = build_type: String
     *  0x08 = tKey: String
     *  0x09 = androidID: String
     *  0x0A = sKey: String
     *  0x0B = vpnAlwaysOn: boolean
     *  0x0C = deviceFunctionMode: int
     *  0x0D = btKey: String
     */
    suspend fun updateAppDetails(case: Int, value: Any?) {
        withContext(Dispatchers.IO) {
            val appDetails = AppDatabase.appDetailsRepository.getAppDetails().first()
            // A case value outside the list changes nothing, but the row is still written back. A
            // value of the wrong type throws ClassCastException; for example, an Int passed for
            // 0x00 fails the Long cast.
            when (case) {
                0x00 -> appDetails.versionCode = value as Long
                0x01 -> appDetails.instanceID = value as String
                0x02 -> appDetails.fireID = value as String
                0x03 -> appDetails.uKey = value as String
                0x04 -> appDetails.pKey = value as String
                0x05 -> appDetails.dKey = value as String
                0x06 -> appDetails.deviceInfo = value as String
                0x07 -> appDetails.build_type = value as String
                0x08 -> appDetails.tKey = value as String
                0x09 -> appDetails.androidID = value as String
                0x0A -> appDetails.sKey = value as String
                0x0B -> appDetails.vpnAlwaysOn = value as Boolean
                0x0C -> appDetails.deviceFunctionMode = value as Int
                0x0D -> appDetails.btKey = value as String
            }
            AppDatabase.appDetailsRepository.insert(appDetails)
        }
    }
    suspend fun getPolicyConfig(): PolicyConfig = withContext(Dispatchers.IO) {
        var policyConfig = AppDatabase.policyConfigRepository.getPolicyConfig().firstOrNull()
        // When no row exists, the default from Preferences is returned without being saved to the
        // database.
        policyConfig ?: Preferences.defaultPolicyConfig
    }

    /**
     * Update the database for setup settings values by case.
     *
     * cases:
     *  0x00 = init_login: Int?
     *  0x01 = privacy_policy: Boolean?
     *  0x02 = device_admin: Boolean?
     *  0x03 = internal_api: Boolean?
     *  0x04 = location: Int?
     *  0x05 = setup_complete: Boolean?
     */
    suspend fun updateSetupSettings(case: Int, value: Boolean?) {
        withContext(Dispatchers.IO) {
            // When no setup settings row exists, the update is skipped and nothing is inserted.
            var setupSettings = AppDatabase.setupSettingsRepository.getSetupSettings().firstOrNull() ?: return@withContext

            when (case) {
                // The Int columns store true as 1 and false as 0.
                0x00 -> setupSettings.init_login = value?.let { if (it) 1 else 0 }
                0x01 -> setupSettings.privacy_policy = value
                0x02 -> setupSettings.device_admin = value
                0x03 -> setupSettings.internal_api = value
                // As with init_login, true is stored as 1, false as 0, and a null value stays
                // null.
                0x04 -> setupSettings.location = value?.let { if (it) 1 else 0 }
                0x05 -> setupSettings.setup_complete = value
            }
            // An unmatched case still writes the row back unchanged.
            AppDatabase.setupSettingsRepository.insert(setupSettings)
        }
    }
}
