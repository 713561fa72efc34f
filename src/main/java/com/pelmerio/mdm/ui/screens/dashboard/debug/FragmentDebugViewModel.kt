/*
 * A view model for a debug screen that switches a debug mode on or off. Entering a code that
 * equals the stored dKey stops the VPN, disables the proxy, records debug mode and then refreshes
 * and sends keys. When debug mode is already on, the same call re-enables the proxy, clears the
 * flag and enqueues expedited work. Two LiveData values tell the UI whether the code matched and
 * whether to show the code field.
 */
package com.pelmerio.mdm.ui.screens.dashboard.debug

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.impl.WorkManagerImpl
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.RxBus
import com.pelmerio.mdm.backoffice.RxEvent
import com.pelmerio.mdm.backoffice.enums.Restriction
import com.pelmerio.mdm.backoffice.workers.NetworkManager
import com.pelmerio.mdm.backoffice.workers.makeExpeditedWorkRequest
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.network.VpnOnDemand
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.java.KoinJavaComponent.inject

class FragmentDebugViewModel : ViewModel() {

    /**
     * Written only by testUserDebugCode: true on a match, false otherwise.
     */
    private val _isUserCodeValid = MutableLiveData<Boolean>()
    val isUserCodeValid: LiveData<Boolean> = _isUserCodeValid
    /**
     * Set false after a correct code and true when debug mode stops. handleCodeTFieldVisibility
     * sets it to the opposite of the current debug state.
     */
    val _debugTextFieldVisibility = MutableLiveData<Boolean>()
    val debugTextFieldVisibility: LiveData<Boolean> = _debugTextFieldVisibility
    private val helper: Lazy<Helper> = inject(Helper::class.java)

    /**
     * Started eagerly, so collection begins as soon as the view model exists. It holds null until
     * the repository first emits.
     */
    val runtimeAppStatus = AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus()
        .flowOn(Dispatchers.IO)
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = null
        )

    /**
     * Uses setValue, so it must resume on the main thread. viewModelScope's dispatcher and the
     * return from withContext provide that.
     */
    private suspend fun testUserDebugCode(userCode: String): Boolean {
        val debugKey = withContext(Dispatchers.IO) {
            // If there are no app details or no dKey, no code matches.
            AppDatabase.appDetailsRepository.getAppDetails().firstOrNull()?.dKey
        }
        // A missing dKey never matches, whatever the user typed.
        return if (debugKey != null && userCode == debugKey) {
            LLog.D(LLog.GetLogCategory(), "Correct debug code")
            _isUserCodeValid.setValue(true)
            _debugTextFieldVisibility.setValue(false)
            true
        } else {
            LLog.D(LLog.GetLogCategory(), "Incorrect debug code")
            _isUserCodeValid.setValue(false)
            false
        }
    }

    fun handleCodeTFieldVisibility() {
        viewModelScope.launch {
            // A null status, as before the first emission, counts as inactive, so the field is
            // shown.
            val isDebugActive = runtimeAppStatus.value?.isDebugModeActive ?: false
            _debugTextFieldVisibility.postValue(!isDebugActive)
        }
    }

    fun handleDebug(code: String) {
        viewModelScope.launch {
            // Reads the repository directly instead of runtimeAppStatus, so the decision does not
            // depend on the state flow having emitted yet.
            val isAppDebug = withContext(Dispatchers.IO) {
                AppDatabase.runtimeAppStatusRepository.getCurrentAppStatus().firstOrNull()
            }?.isDebugModeActive ?: false
            LLog.D(LLog.GetLogCategory(), "Debug status: $isAppDebug")
            if (isAppDebug) {
                LLog.D(LLog.GetLogCategory(), "Debug mode : stopping - rearming restrictions")
                _debugTextFieldVisibility.setValue(true)
                // Launched as a separate coroutine, so this coroutine ends without waiting for the
                // rearm.
                viewModelScope.launch { reArmRestrictions() }
            } else {
                if (testUserDebugCode(code)) {
                    LLog.D(LLog.GetLogCategory(), "Debug mode : starting - stopping filtering")
                    // Disable app global proxy
                    PelmerioApp.instance.let {
                        // The VPN is stopped and the proxy disabled before the debug flag is
                        // stored. If restrictionsManager is null, the proxy call is skipped but
                        // the preference is still written.
                        VpnOnDemand.stop(it.applicationContext)
                        it.restrictionsManager?.helper?.setProxyState(Restriction.DISABLED, false, 0)
                        GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", false)
                    }
                    withContext(Dispatchers.IO) {
                        AppDatabase.runtimeAppStatusRepository.updateDebugModeState(true)
                    }
                    // Runs separately, so a slow key upload does not hold up this coroutine.
                    viewModelScope.launch { regenData() }
                }
            }
        }
    }

    /**
     * Reverses the start path in the same order: proxy and preference first, then the stored flag,
     * then the work request.
     */
    private suspend fun reArmRestrictions() {
        PelmerioApp.instance.let {
            it.restrictionsManager?.helper?.setProxyState(Restriction.ENABLED, false, 0)
            GlobalSharedPreferences.put("IS_GLOBAL_PROXY_ENABLED", true)
        }
        withContext(Dispatchers.IO) {
            AppDatabase.runtimeAppStatusRepository.updateDebugModeState(false)
        }
        val workManager = WorkManagerImpl.getInstance(PelmerioApp.instance.applicationContext)
        // The request is built by makeExpeditedWorkRequest with the name debug_disabled.
        val request = makeExpeditedWorkRequest("debug_disabled")
        workManager.enqueue(request)
    }

    private suspend fun regenData() {
        // Runs on the caller's dispatcher. The snackbar event is published only after
        // sendUniqueKeys returns.
        helper.value.refreshDk()
        LLog.D(LLog.GetLogCategory(), "Sending client details and keys!")
        withContext(Dispatchers.IO) {
            NetworkManager.sendUniqueKeys()
        }
        RxBus.publish(RxEvent.PostSnackBarToDashboard())

    }

}
