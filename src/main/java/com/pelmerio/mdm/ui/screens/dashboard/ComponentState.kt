package com.pelmerio.mdm.ui.screens.dashboard

import androidx.annotation.ColorRes

/**
 * Loading and display states for a dashboard component; each HaveData field may be null.
 */
sealed class ComponentState {
    // Состояние, когда у нас уже есть данные
    data class HaveData(
        val isActive: Boolean?,
        val customStateText: String?,
        @ColorRes val customColorResId: Int?,
    ) : ComponentState()

    // Состояние, когда данные еще грузятся
    object LoadingData : ComponentState()

    // Состояние, когда данных еще нет, и ждем
    object Nothing : ComponentState()
}
