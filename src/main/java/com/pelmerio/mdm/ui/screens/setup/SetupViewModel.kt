/*
 * Holds setup-flow state for its screens: settings and config from the database as LiveData, Knox
 * licence activation requests and their reported status, the function-mode choices, server
 * location data, and a flow that completes setup. Database writes run on the IO dispatcher in
 * viewModelScope, so they are cancelled when the view model is cleared. The writers read the
 * current row, change a field and insert the row back.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.enums.Brand
import com.pelmerio.mdm.backoffice.enums.LicenseType
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.AppConfigFromRemote
import com.pelmerio.mdm.db.entities.Location
import com.pelmerio.mdm.db.entities.SetupSettings
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.screens.AppsListState
import com.samsung.android.knox.license.EnterpriseLicenseManager
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import java.util.Locale

/** State of the setup flow, shared by its screens (activity scope). */
class SetupViewModel : ViewModel() {

    /**
     * filterNotNull means observers never see a missing settings row; nothing is delivered until
     * one exists.
     */
    val settingsLD: LiveData<SetupSettings> = AppDatabase.setupSettingsRepository.getSetupSettings().filterNotNull().asLiveData()
    /**
     * Unlike the settings, the config may arrive as null.
     */
    val configLD: LiveData<AppConfigFromRemote?> = AppDatabase.appConfigRepository.getAppConfig().asLiveData()

    /** 1 = Knox licence (KLM) activated, 2 = enterprise licence (ELM) activated too. */
    val internalKnoxActivationStatus = MutableLiveData<Int>()
    /**
     * Read-only view for observers; only internalKnoxActivationStatus is written.
     */
    val knoxActivationStatus: LiveData<Int> get() = internalKnoxActivationStatus

    fun isGentech(): Boolean = Companion.isGentech()

    /** The stand-in SDK answers through its licence-status broadcast (ReceiverLicense → RxBus). */
    fun requestActivateKnox(type: LicenseType) {
        val ctx = PelmerioApp.applicationContext()
        LLog.I(LLog.GetLogCategory(), "Requesting Knox activation: $type")
        when (type) {
            // Each licence type is activated with its own key from resources; any other type is
            // ignored.
            LicenseType.KnoxEnterpriseLicense -> KnoxEnterpriseLicenseManager.getInstance(ctx).activateLicense(ctx.getString(R.string.knox_klm_key))
            LicenseType.EnterpriseLicense -> EnterpriseLicenseManager.getInstance(ctx).activateLicense(ctx.getString(R.string.knox_elm_key))
            else -> {}
        }
    }

    /** Cases as AppDatabaseHelper.updateSetupSettings: 1 privacy_policy, 2 device_admin, 3 internal_api, 5 setup_complete. */
    fun updateSetupSettings(case: Int, value: Boolean) = viewModelScope.launch(Dispatchers.IO) {
        // Returns without writing when no settings row exists yet. firstOrNull takes only the
        // current emission, not later updates.
        val settings = AppDatabase.setupSettingsRepository.getSetupSettings().firstOrNull() ?: return@launch
        when (case) {
            1 -> settings.privacy_policy = value
            2 -> settings.device_admin = value
            3 -> settings.internal_api = value
            5 -> settings.setup_complete = value
        }
        // An unlisted case number, such as 4, still re-inserts the row unchanged.
        AppDatabase.setupSettingsRepository.insert(settings)
    }

    /**
     * Each subclass overrides isSelected and isHidden in its own constructor so that copy can
     * change them.
     */
    sealed class FunctionModeOption(open val isSelected: Boolean, open val isHidden: Boolean) {
        data class StandardMode(val brandId: Int, override val isSelected: Boolean = false, override val isHidden: Boolean = false) :
            FunctionModeOption(isSelected, isHidden)
        /**
         * Compat mode starts hidden until showMoreFunctionModeOptions reveals it.
         */
        data class CompatMode(override val isSelected: Boolean = false, override val isHidden: Boolean = true) :
            FunctionModeOption(isSelected, isHidden)
    }

    /** The device's own management API (by brand) first; compat mode behind "More". */
    private val functionTypes = MutableStateFlow(listOf(FunctionModeOption.StandardMode(deviceBrand().id), FunctionModeOption.CompatMode()))
    val availableFunctionTypes: StateFlow<List<FunctionModeOption>> = functionTypes

    fun showMoreFunctionModeOptions() {
        // Standard mode is always unhidden, while compat mode toggles, so a second call hides it
        // again.
        functionTypes.value = functionTypes.value.map {
            when (it) {
                is FunctionModeOption.StandardMode -> it.copy(isHidden = false)
                is FunctionModeOption.CompatMode -> it.copy(isHidden = !it.isHidden)
            }
        }
    }

    /** Selects one option and stores its function type (AppDetails.deviceFunctionMode; compat = 0). */
    fun updateSelectedFunctionMode(option: FunctionModeOption) {
        // Options compare by data-class value, including their flags. An entry taken from the
        // current list matches itself and is selected, and every other entry is cleared.
        functionTypes.value = functionTypes.value.map {
            when (it) {
                is FunctionModeOption.StandardMode -> it.copy(isSelected = it == option)
                is FunctionModeOption.CompatMode -> it.copy(isSelected = it == option)
            }
        }
        viewModelScope.launch(Dispatchers.IO) {
            // first() suspends until the details row is emitted.
            val details = AppDatabase.appDetailsRepository.getAppDetails().first()
            // Anything other than a StandardMode stores Brand.Generic's id.
            details.deviceFunctionMode = (option as? FunctionModeOption.StandardMode)?.brandId ?: Brand.Generic.id
            AppDatabase.appDetailsRepository.insert(details)
        }
    }

    /** The server-location step (updated by updateLocationData, see SetupFragmentLocation.kt). */
    data class LocationData(
        val containsAutomatic: Boolean, val recommendedServerPair: Pair<String, Int?>?, val currentServerId: String?, val locations: List<Location>,
    )
    val isLocationDataLoading = MutableLiveData(false)
    internal val locationDataState = MutableStateFlow<LocationData?>(null)
    /**
     * Collectors receive nothing until locationDataState holds a value.
     */
    val locationData: Flow<LocationData> = locationDataState.filterNotNull()
    internal var recommendedLocation: String? = null
    internal var automaticLocation = true

    /** The last setup step: marks the setup complete (the setup settings row and the SETUP_COMPLETE flag). */
    val appsListState: Flow<AppsListState>? = flow {
        // A cold flow, so each collection repeats the whole sequence: InProgress, the database
        // write, the preference, then OperationFinished.
        emit(AppsListState.InProgress.INSTANCE)
        // join waits for the IO write job, so OperationFinished follows the row update, or the
        // write's early return when no row exists.
        updateSetupSettings(5, true).join()
        GlobalSharedPreferences.put("SETUP_COMPLETE", true)
        emit(AppsListState.OperationFinished.INSTANCE)
    }

    companion object {
        fun isGentech(): Boolean = Helper().isGentech()

        /**
         * Brand names are matched as substrings of brand plus manufacturer, lower-cased with
         * Locale.ROOT so the device locale cannot change the casing. The first match in
         * declaration order wins, and Generic is returned only when none match; "acme acme" would
         * match an entry named Acme.
         */
        fun deviceBrand(): Brand = Brand.values().firstOrNull {
            it != Brand.Generic && "${Build.BRAND} ${Build.MANUFACTURER}".lowercase(Locale.ROOT).contains(it.name.lowercase(Locale.ROOT))
        } ?: Brand.Generic
    }
}
