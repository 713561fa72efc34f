/*
 * Restart callback that Compose invokes to re-run AppsList with the captured list state,
 * selection, category and FAB flag.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Re-invokes AppsList when its scope is recomposed.
class AppsListLambda(
    val appsListState: GenericDataState,
    val type: Int,
    val selectedItems: List<String>,
    val canRequestAppReview: Boolean,
    val shouldShowFAB: Boolean,
    val onAction: (MXAndroidAppAction?) -> Unit,
    val changed: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, force: Int) {
        // The stored type is passed as AppsList's category, and ORing 1 into changed forces the
        // body to re-run.
        AppsList(
            appsListState = appsListState,
            category = type,
            selectedItems = selectedItems,
            canRequestAppReview = canRequestAppReview,
            shouldShowFAB = shouldShowFAB,
            onAction = onAction,
            composer = composer,
            changed = updateChangedFlags(changed or 1)
        )
    }
}
