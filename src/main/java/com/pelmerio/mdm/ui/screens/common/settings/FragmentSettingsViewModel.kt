/*
 * Backs a settings screen by exposing the stored app details as LiveData and by starting
 * coroutines in viewModelScope that fetch the client configuration or save a chosen build type.
 * That work is cancelled when the ViewModel is cleared.
 */
package com.pelmerio.mdm.ui.screens.common.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.AppDatabaseHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.pelmerio.mdm.network.tasks.GetConfig

class FragmentSettingsViewModel : ViewModel() {

    /**
     * The timeout of 5000 ms keeps the repository flow collected for five seconds after the last
     * observer leaves, so a quick configuration change does not restart the query.
     */
    val appDetails = AppDatabase.appDetailsRepository.getAppDetails().asLiveData(viewModelScope.coroutineContext, 5000)

    init {
        LLog.D(LLog.GetLogCategory(), "FragmentSettingsViewModel initialization")
    }

    fun retrieveMDMClientConfiguration() {
        viewModelScope.launch {
            GetConfig(10).retrieveMDMClientConfiguration("NOT USED", false)
        }
    }

    fun updateBuildType(selected: String) {
        viewModelScope.launch {
            // Stores the selected build type in the app details on the IO dispatcher
            withContext(Dispatchers.IO) { AppDatabaseHelper.updateAppDetails(7, selected) }
        }
    }

    fun updateTheme() {
        viewModelScope.launch {
        }
    }

}
