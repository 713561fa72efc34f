/*
 * Shows the developer info panel, with the SDK version and API level from the restrictions manager
 * helper, but only when the stored function type is 1. It does nothing for any other function
 * type.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import androidx.core.view.isVisible
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.db.AppDatabaseHelper
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadOnViewCreatedDevInfo(fragment: DashboardFragmentDevInfo) {
    // This check runs on the caller's dispatcher, and the view work below is moved to the main
    // thread.
    if (AppDatabaseHelper.getFunctionType() == 1) {

        withContext(Dispatchers.Main) {
            fragment.binding.leDevContainer.isVisible = true
            // Returning true consumes the long press. The panel stays hidden until this function
            // runs again.
            fragment.binding.leDevContainer.setOnLongClickListener {
                fragment.binding.leDevContainer.isVisible = false
                true
            }

            // touches the view model so it is initialised before the values are read
            fragment.viewModelDevInfo
            // If the manager or helper is null, toString() on null yields "null", so the label
            // reads "NULL".
            fragment.binding.leDevVersion.text =
                PelmerioApp.instance.restrictionsManager?.helper?.sdkVersion.toString()
                    .uppercase(Locale.getDefault())
            fragment.viewModelDevInfo
            // A null value interpolates as "null", so the label becomes "API LEVEL NULL".
            fragment.binding.leDevApiLevel.text =
                "Api level ${PelmerioApp.instance.restrictionsManager?.helper?.specificApiVersion}"
                    .uppercase(Locale.getDefault())
        }
    }
}
