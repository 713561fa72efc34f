package com.pelmerio.mdm.ui.screens.dashboard.options

import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.backoffice.Preferences.MessagesTheme
import com.pelmerio.mdm.backoffice.enums.UIStates.Messaging
import com.pelmerio.mdm.meshimer.R

/**
 * Sends an Alert-themed message and suspends until current optionsEvents collectors receive it.
 */
internal suspend fun DashboardOptionsViewModel.emitNotRegistered() {
    optionsEvents.emit(Messaging(PelmerioApp.instance.getString(R.string.credentials_not_registered), MessagesTheme.Alert))
}

/** True when filtering credentials are registered; otherwise tells the user so and answers false. */
internal suspend fun DashboardOptionsViewModel.isLoggedIn(): Boolean =
    helper.filteringCredentialsRegistered.also { if (!it) emitNotRegistered() }
