/*
 * Uploads logs and reports progress and outcome on the dashboard's message stream: first a
 * permanent in-progress message, then a default-themed success message or an alert-themed failure
 * message.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import androidx.lifecycle.viewModelScope
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Preferences.MessagesTheme
import com.pelmerio.mdm.backoffice.enums.UIStates.Messaging
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.network.tasks.SendLogs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

internal suspend fun DashboardOptionsViewModel.sendLogs() {
    optionsEvents.emit(Messaging(PelmerioApp.instance.getString(R.string.logs_upload_in_progress), MessagesTheme.Permanent))
    // Each outcome is emitted in its own coroutine launched in viewModelScope, so it is not sent
    // once that scope is cancelled.
    SendLogs().invoke(
        doOnSuccess = { viewModelScope.launch { optionsEvents.emitLogsUploadSuccess() } },
        doOnFailure = { viewModelScope.launch { optionsEvents.emitLogsUploadFail() } }
    )
}

internal suspend fun MutableSharedFlow<Messaging>.emitLogsUploadSuccess() {
    emit(Messaging(PelmerioApp.instance.getString(R.string.logs_upload_success), MessagesTheme.Default))
}

internal suspend fun MutableSharedFlow<Messaging>.emitLogsUploadFail() {
    emit(Messaging(PelmerioApp.instance.getString(R.string.logs_upload_fail), MessagesTheme.Alert))
}
