/*
 * Connects the options view model to the grid. The collected availableOptions state is drawn, a
 * tap stores the chosen action in a remembered state, and an effect keyed on that state hands it
 * to the fragment along with a launcher whose results go to DashboardOptionsObserver. A second
 * effect, started once, turns every optionsEvents item into a snackbar.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.pelmerio.mdm.WindowSize
import com.pelmerio.mdm.backoffice.Preferences
import com.pelmerio.mdm.backoffice.enums.UIStates
import kotlinx.coroutines.CancellationException

/** The options fragment's screen: the grid of the policy's options, the tile actions and the snackbars. */
@Composable
fun dashboardOptionsContent(fragment: DashboardOptions, windowSize: WindowSize) {
    val state by fragment.dashboardOptionsViewModel.availableOptions.collectAsState()
    // The effect below restarts only when this value changes; setting an equal action again leaves
    // the key unchanged.
    val action = remember { mutableStateOf<DashboardOptionAction?>(null) }
    val vpnStartWatcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        DashboardOptionsObserver(fragment, 2).onChanged(it)
    }
    LaunchedEffect(action.value) {
        // A failed tile action shows its message in the snackbar, as the observer does for ssl_download_fail
        try { fragment.handleOptionAction(action, vpnStartWatcher) } catch (e: CancellationException) { throw e } catch (e: Exception) {
            fragment.dashboardOptionsViewModel.optionsEvents.emit(UIStates.Messaging(e.message.orEmpty(), Preferences.MessagesTheme.Alert))
            // Resetting the key lets the same tile action be triggered again after a failure.
            action.value = null
        }
    }
    LaunchedEffect(Unit) {
        val snackbar = DashboardOptionsSnackbarLambda(fragment)
        fragment.dashboardOptionsViewModel.optionsEvents.collect { snackbar(it.msg, it.style) }
    }
    // Any window size other than Compact gets the medium layout.
    DashboardOptionsGrid(state, windowSize != WindowSize.Compact) { action.value = it }
}
