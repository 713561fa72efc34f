/*
 * Renders one lazy-list slot: an app entry becomes an AppItem whose selection is looked up by
 * package name, and any other entry becomes a section header.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import com.pelmerio.mdm.meshimer.R

class AppsListItemContentLambda(
    val items: List<AppListItemEntry>,
    val type: Int,
    val selectedItems: List<String>,
    val canRequestAppReview: Boolean,
    val onAction: (MXAndroidAppAction?) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope, index: Int
    ) {
        // index must lie in 0 until items.size; the lazy list supplies only those values because
        // it was given items.size as its count.
        val item = items.get(index)
        if (item is AppListItemEntry.AppListEntry) {
            val app = item.appWithState
            val isSelected = selectedItems.contains(app.app.packageName)
            // remember keyed on type, onAction and item reuses the same click handler across
            // recompositions until one of these changes, so AppItem receives a stable onClick.
            val onClick = remember(
                type,
                onAction,
                item
            ) {
                AppListItemClick(
                    type,
                    onAction,
                    item
                )
            }
            AppItem(
                entry = item,
                category = type,
                isSelected = isSelected,
                canRequestAppReview = canRequestAppReview,
                onClick = onClick,
                composer = currentComposer,
                changed = 0
            )
        } else {
            // Type 1 marks the user-installed section; anything else is the system section.
            val textId =
                if ((item as AppListItemEntry.Header).type == 1) R.string.user_installed_applications else R.string.system_applications
            AppItemHeader(textId = textId, composer = currentComposer, changed = 0)
        }
    }
}
