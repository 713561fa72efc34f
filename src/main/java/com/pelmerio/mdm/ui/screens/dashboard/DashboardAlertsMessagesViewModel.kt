/*
 * Exposes the repository's message thread as a StateFlow and forwards read-state updates to that
 * repository.
 */
package com.pelmerio.mdm.ui.screens.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DashboardAlertsMessagesViewModel : ViewModel() {

    /**
     * Collection starts on the IO dispatcher as soon as the view model is created, and the empty
     * list gives subscribers a value before the database emits.
     */
    val messagesThread = AppDatabase.cloudMessagesRepository.getMessagesThread().flowOn(Dispatchers.IO)
        .stateIn(viewModelScope, SharingStarted.Eagerly, listOf())

    fun markAsRead(messageId: String, isExpanded: Boolean) {
        // Launched in viewModelScope, so the update is cancelled if the view model is cleared.
        viewModelScope.launch {
            AppDatabase.cloudMessagesRepository.markAsRead(messageId, isExpanded)
        }
    }
}
