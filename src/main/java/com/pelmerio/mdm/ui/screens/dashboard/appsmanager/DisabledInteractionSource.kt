/*
 * A MutableInteractionSource that drops every interaction, so anything observing it never sees
 * press, focus or hover states.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

class DisabledInteractionSource : MutableInteractionSource {
    override suspend fun emit(interaction: Interaction) {

    }

    override val interactions: Flow<Interaction>
        get() = emptyFlow()

    /**
     * Reports success even though the interaction is discarded.
     */
    override fun tryEmit(interaction: Interaction): Boolean {
        return true
    }
}
