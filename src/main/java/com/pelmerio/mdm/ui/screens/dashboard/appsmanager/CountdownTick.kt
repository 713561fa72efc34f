/*
 * Performs one countdown step. At zero or below, it disables the button and calls the click.
 * Otherwise, it waits one second and decrements.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun CountdownTick(
    onClick: () -> Unit,
    remainingSeconds: MutableIntState,
    buttonEnabled: MutableState<Boolean>
) {
    if (remainingSeconds.intValue <= 0) {
        buttonEnabled.value = false
        onClick()
        return
    }
    delay(1000)
    remainingSeconds.intValue--
}
