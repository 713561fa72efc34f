/*
 * Fills a lazy list with one slot per app entry, handing each slot's content to
 * AppsListItemContentLambda and its content type to AppsListItemsLambda.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.lazy.LazyListScope

class AppsListContentLambda(
    val apps: List<AppListItemEntry>,
    val type: Int,
    val selectedItems: List<String>,
    val canRequestAppReview: Boolean,
    val onAction: (MXAndroidAppAction?) -> Unit
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumnScope: LazyListScope) {
        val items: List<AppListItemEntry> = apps
        val size = items.size
        val contentType: AppsListItemsLambda = AppsListItemsLambda(apps)
        val itemContent: AppsListItemContentLambda = AppsListItemContentLambda(
            apps,
            type,
            selectedItems,
            canRequestAppReview,
            onAction
        )
        // A null key makes the list key items by position, so state remembered inside a slot stays
        // with its index when entries are inserted or removed.
        lazyColumnScope.items(
            size,
            null,
            contentType
        ) { index -> itemContent(this, index) }
    }
}
