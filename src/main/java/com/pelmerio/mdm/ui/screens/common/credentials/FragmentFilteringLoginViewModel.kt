/*
 * View model for a filtering login screen that checks user credentials and reports each step to
 * the UI as UIStates events. After a successful full login, it stores the credentials and sets
 * preference flags. It then either downloads CA certificates, which needs a secure lock screen, or
 * goes straight to applying rules, depending on the app's package name. The certificate install
 * result comes back through dwnCertificateInstallState, which ends in applyRules. applyRules
 * enqueues an expedited work request and sets heartbeat tasks under the same tag. Events pass
 * through one rendezvous channel, exposed as a conflated flow.
 */
package com.pelmerio.mdm.ui.screens.common.credentials

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.CertificatesHandler
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.enums.UIStates
import com.pelmerio.mdm.backoffice.objects.UserCredentials
import com.pelmerio.mdm.backoffice.workers.HeartbeatManager
import com.pelmerio.mdm.backoffice.workers.makeExpeditedWorkRequest
import com.pelmerio.mdm.db.AppDatabase
import com.pelmerio.mdm.db.entities.UserDetailsEntity
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.Failure
import com.pelmerio.mdm.network.NetResult
import com.pelmerio.mdm.network.Success
import com.pelmerio.mdm.network.tasks.CheckCredentials
import goldzweigapps.com.core.preferences.GlobalSharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import org.koin.java.KoinJavaComponent.inject
import java.util.Locale

class FragmentFilteringLoginViewModel(): ViewModel() {

    /** Filtering credentials **/
    val userCredentials = AppDatabase.usersRepository.getData().asLiveData(viewModelScope.coroutineContext)

    /**
     * Injected lazily through Koin, so it is first resolved only when a full login succeeds.
     */
    private val helper: Helper by inject(Helper::class.java)
    /**
     * A rendezvous channel: each send suspends until the flow below takes the value.
     */
    private val eventsChannel = Channel<UIStates>()
    /**
     * receiveAsFlow hands each event to a single collector. The conflated buffer frees senders at
     * once but keeps only the newest event while the collector is busy, so rapid sends can be
     * lost.
     */
    val events = eventsChannel.receiveAsFlow().buffer(Channel.CONFLATED)

    /**
     * Watches every work item tagged TYPE_CERTIFICATE and reduces the list to the state of the
     * last matching item, or null when there is none. Because of distinctUntilChanged, observers
     * see a value only when that state changes.
     */
    val dwnCertificateWorkerState = WorkManager.getInstance(PelmerioApp.applicationContext()).getWorkInfosByTagLiveData("TYPE_CERTIFICATE")
        .map { workInfos ->
            workInfos.lastOrNull { it.tags.contains("TYPE_CERTIFICATE") }?.state
        }.distinctUntilChanged()

    /**
     * A false result sends only an alert. A true result sends two messages, spaced out, and then
     * starts applying rules.
     */
    fun dwnCertificateInstallState(state: Boolean) {
        viewModelScope.launch {
            if (!state) {
                eventsChannel.send(
                    UIStates.Messaging(
                        PelmerioApp.instance.applicationContext.getString(R.string.ssl_install_fail),
                        Preferences.MessagesTheme.Alert
                    )
                )
            } else {
                // Spacing the sends gives the collector time to show each message. Otherwise the
                // conflated flow could replace one with the next. The second wait is the longer one:
                // the snackbar's swap (the old one leaving, then the new one) takes over 300 ms.
                delay(300L)
                eventsChannel.send(
                    UIStates.Messaging(
                        PelmerioApp.instance.applicationContext.getString(R.string.ssl_install_success),
                        Preferences.MessagesTheme.Default
                    )
                )
                delay(1000L)
                eventsChannel.send(
                    UIStates.Messaging(
                        PelmerioApp.instance.applicationContext.getString(R.string.policy_applying_status),
                        Preferences.MessagesTheme.Permanent
                    )
                )
                // applyRules sends the same permanent policy_applying_status message again, so
                // that message goes out twice in a row here.
                applyRules()
            }
        }
    }

    /** Load policy assigned to this user**/
    val policyConfig = liveData {
        // Reads only the first value of the policy flow, on the IO dispatcher.
        val policies = withContext(viewModelScope.coroutineContext + Dispatchers.IO) {
            AppDatabase.policyConfigRepository.getPolicyConfig().first()
        }
        // A single snapshot is emitted, so later database changes to the policy config do not
        // reach observers.
        emit(policies)
    }

    /**
     * Computed on every access with the default locale, which gives MDM_LOGIN under English
     * locales. The same value tags both the work request and the heartbeat tasks.
     */
    private val tag: String
        get() = "mdm_login".uppercase(Locale.getDefault())

    /**
     * The status message is sent from its own coroutine, so enqueuing the work never waits for the
     * UI collector.
     */
    private fun applyRules() {
        viewModelScope.launch {
            eventsChannel.send(
                UIStates.Messaging(
                    PelmerioApp.instance.applicationContext.getString(R.string.policy_applying_status),
                    Preferences.MessagesTheme.Permanent
                )
            )
        }

        WorkManager.getInstance(PelmerioApp.instance.applicationContext).enqueue(makeExpeditedWorkRequest(tag))

        // A fresh HeartbeatManager is created on each call. Only setTasks is invoked on it.
        HeartbeatManager().apply {
            setTasks(tag)
        }
    }

    /**
     * With checkOnly true, a successful check is only reported and nothing is stored. Every path
     * sends Loading(true) first and Loading(false) last.
     */
    fun login(userCredentials: UserCredentials, checkOnly: Boolean) {
        viewModelScope.launch {
            val defaultTheme = Preferences.MessagesTheme.Default
            eventsChannel.send(UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.credentials_status), Preferences.MessagesTheme.Permanent))
            eventsChannel.send(UIStates.Loading(true))

            when (val response = CheckCredentials().invoke(true, userCredentials)) {
                is Success -> {
                    eventsChannel.send(UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.credentials_test_success), defaultTheme))
                    LLog.D(LLog.GetLogCategory(), "Check only: $checkOnly")
                    if (!checkOnly) {
                        // Marks the security setup as pending for this new login before either
                        // build branch runs.
                        GlobalSharedPreferences.put("SEC_SETUP_COMPLETE", false)
                        GlobalSharedPreferences.apply()
                        val userDetails = UserDetailsEntity(2, userCredentials.username, userCredentials.password)
                        // Runs in a new scope not tied to viewModelScope, so the write outlives
                        // the view model. It is not awaited, so the flags below are set before
                        // storage finishes.
                        CoroutineScope(Dispatchers.Default).launch(Dispatchers.IO) {
                            AppDatabase.usersRepository.storeData(userDetails)
                        }
                        GlobalSharedPreferences.put("CREDENTIALS_REGISTERED", true)
                        GlobalSharedPreferences.apply()
                        helper.updateFilteringUserData()

                        // Safe builds skip the CA certificate installation
                        val isSafeVersion = listOf("com.pelmerio.mdm.gtsafe", "com.pelmerio.mdm.tandt", "com.pelmerio.mdm.mkadosh").contains(PelmerioApp.applicationContext().packageName)
                        if (!isSafeVersion) {
                            // Generic version: install the CA certificate unless the security setup is already complete
                            viewModelScope.launch {
                                // This inner launch is not joined. The outer coroutine may send
                                // Loading(false) while the lock check and certificate download are
                                // still running.
                                LLog.D(LLog.GetLogCategory(), "Generic version detected!")
                                val isSetupComplete = GlobalSharedPreferences.getBoolean("SEC_SETUP_COMPLETE", false)
                                if (!isSetupComplete)
                                {
                                        // API 23 and above use isDeviceSecure. Older versions fall
                                        // back to isKeyguardSecure.
                                        val keyguardManager = PelmerioApp.applicationContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                                        val isDeviceSecure: Boolean =
                                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                                keyguardManager.isDeviceSecure
                                            } else {
                                                @Suppress("DEPRECATION")
                                                keyguardManager.isKeyguardSecure
                                            }
                                        if (isDeviceSecure) {
                                            eventsChannel.send(UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.ssl_download_status), Preferences.MessagesTheme.Permanent))
                                            // Sent with false before the download and with true
                                            // only after it succeeds. On failure, the UI gets the
                                            // false event and an Error instead.
                                            eventsChannel.send(UIStates.CertificateObserve(false))
                                            val isResultOk = withContext(Dispatchers.IO) {
                                                try {
                                                    CertificatesHandler.instance.getAvailableCertificates()
                                                    true
                                                } catch (e: Exception) {
                                                    val message = e.localizedMessage ?: PelmerioApp.instance.applicationContext.getString(R.string.common_error)
                                                    // Uses the exception's message, or the generic
                                                    // common_error text when that message is null.
                                                    eventsChannel.send(UIStates.Error(message))
                                                    false
                                                }
                                             }
                                            // Leaves only this inner coroutine. No rules are
                                            // applied after a failed download.
                                            if (!isResultOk) return@launch
                                            eventsChannel.send(UIStates.CertificateObserve(true))
                                        }
                                    else {
                                            eventsChannel.send(UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.lockscreen_missing), Preferences.MessagesTheme.Permanent))
                                            // The activity is started from the application
                                            // context, not an Activity, so Android requires
                                            // FLAG_ACTIVITY_NEW_TASK.
                                            val intent = Intent(Settings.ACTION_SECURITY_SETTINGS).apply {
                                                setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            }
                                            PelmerioApp.instance.applicationContext.startActivity(intent)
                                            Toast.makeText(
                                                PelmerioApp.instance.applicationContext,
                                                PelmerioApp.instance.applicationContext.getString(R.string.lockscreen_missing),
                                                Toast.LENGTH_LONG
                                            ).show()
                                            // Stops here without applying rules. The user is left
                                            // in security settings to set up a lock screen.
                                            return@launch
                                        }
                                }
                                else {
                                    applyRules()
                                }
                            }
                        }
                        else {
                            // Safe version: no certificate installation
                            viewModelScope.launch {
                                LLog.D(LLog.GetLogCategory(), "Safe version detected!")
                                // These builds mark the security setup complete at once, since no
                                // certificate is installed.
                                GlobalSharedPreferences.put("SEC_SETUP_COMPLETE", true)
                                GlobalSharedPreferences.apply()
                                eventsChannel.send(UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.policy_update_status), Preferences.MessagesTheme.Permanent))
                                applyRules()
                                // applyRules returns once the work is enqueued, so this completion
                                // message is sent before the work itself runs.
                                eventsChannel.send(UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.policy_applying_complete), Preferences.MessagesTheme.Permanent))
                            }
                        }
                    }
                    else {
                        // Only checking credentials
                        LLog.D(LLog.GetLogCategory(), "Just checking the credentials, not applying any rules")
                    }

                }
                is Failure -> {
                    // AuthenticationResult is sent before the explanatory message on every
                    // non-success path.
                    eventsChannel.send(UIStates.AuthenticationResult())
                    eventsChannel.send(
                        when (response.exception) {
                            NetResult.AuthFailure -> {
                                UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.credentials_test_fail), Preferences.MessagesTheme.Alert)
                            }
                            NetResult.NetworkError -> {
                                UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.common_error), defaultTheme)
                            }
                            NetResult.UnknownError -> {
                                UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.unknown_error), defaultTheme)
                            }
                            else -> {
                                UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.credentials_test_error), Preferences.MessagesTheme.Alert)
                            }
                        }
                    )
                }
                else -> {
                    // Covers results that are neither Success nor Failure. They are reported the
                    // same way as an unknown error.
                    eventsChannel.send(UIStates.AuthenticationResult())
                    eventsChannel.send(UIStates.Messaging(PelmerioApp.instance.applicationContext.getString(R.string.unknown_error), defaultTheme))
                }
            }

            // Ends the loading indicator even if a certificate or rules coroutine launched above
            // is still running.
            eventsChannel.send(UIStates.Loading(false))
        }
    }

}
