/*
 * Reads the captive-check timeout from the stored app config on the IO dispatcher, converts it to
 * whole minutes and shows it as a warning on the main thread. The fragment's binding must still be
 * attached when the main-thread step runs.
 */
package com.pelmerio.mdm.ui.screens.dashboard.captivewifi

import android.view.View
import com.pelmerio.mdm.db.AppDatabaseHelper
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

internal suspend fun DashboardFragmentCaptiveWifi.captivePortalPageFinished() {
    // Get the timeout value
    withContext(Dispatchers.IO) {
        captivePortalTimeout()
    }
}

private suspend fun DashboardFragmentCaptiveWifi.captivePortalTimeout() {
    val appConfig = AppDatabaseHelper.getAppConfig()

    // Timeout in seconds, 120 when not configured
    val timeoutInSecs: Long = appConfig.captive_check_timeout?.toLong() ?: 120

    // The conversion truncates, so 90 seconds gives 1 and 59 seconds gives 0. Only values above 1
    // get the plural, so 0 also reads "minute".
    val timeoutInMins: Long = TimeUnit.SECONDS.toMinutes(timeoutInSecs)
    val minStrPluralCheck = if (timeoutInMins > 1) {
        "minutes"
    } else {
        "minute"
    }

    // Show timeout warning in Main Thread
    withContext(Dispatchers.Main) {
        showCaptiveTimeout(timeoutInMins, minStrPluralCheck)
    }
}

private fun DashboardFragmentCaptiveWifi.showCaptiveTimeout(timeLength: Long, timeUnit: String) {
    val string = getString(
        R.string.restrictions_auto_enable,
        timeLength,
        timeUnit
    )
    binding.tvWarningTimeoutText.text = string
    binding.tvWarningTimeout.visibility = View.VISIBLE
}
