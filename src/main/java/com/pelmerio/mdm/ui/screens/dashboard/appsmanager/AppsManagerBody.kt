/*
 * Lays out the apps manager screen as a bottom sheet scaffold, with the filter controls in the
 * sheet and the app lists plus enable dialog in the body. The caller's state holders are split
 * between the two: the sheet gets the scaffold state, filter options and coroutine scope, and the
 * body gets the rest. The same scaffold state drives the scaffold and is handed to the sheet,
 * which collapses it after filters are applied.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.BottomSheetScaffold
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.CoroutineScope

/**
 * No state value is read here, only passed down, so changes to those values recompose the children
 * that read them rather than this function.
 */
@Composable
internal fun AppsManagerBody(
    sheetState: BottomSheetScaffoldState,
    filterOptions: MutableState<AppsManagerFilterOptions>,
    scope: CoroutineScope,
    blockedAppsListState: MutableState<GenericDataState>,
    allowedAppsListState: MutableState<GenericDataState>,
    otherAppsListState: MutableState<GenericDataState>,
    selections: MutableState<Map<String, Boolean>>,
    canRequestAppReview: MutableState<Boolean?>,
    filterText: MutableState<String?>,
    showFAB: androidx.compose.runtime.State<Boolean?>,
    appsManagerActions: MutableState<(AppsManagerAction) -> Unit>,
    shouldShowEnableStateDialog: MutableState<Boolean>,
    enableAppState: MutableState<GenericDataState>,
) {
    val modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.colorDashboardBackground), RectangleShape)

    // The body lambda receives the scaffold's inner padding, which the content layout applies so
    // the lists stay inside the scaffold's bounds.
    BottomSheetScaffold(
        sheetContent = {
            AppsManagerSheetContent(sheetState, filterOptions, scope)
        },
        modifier = modifier,
        scaffoldState = sheetState,
        // The sheet stays fully hidden until it is expanded
        sheetPeekHeight = 0.dp
    ) { pv ->
        AppsManagerContentLayout(
            pv,
            blockedAppsListState,
            allowedAppsListState,
            otherAppsListState,
            selections,
            canRequestAppReview,
            filterText,
            showFAB,
            appsManagerActions,
            shouldShowEnableStateDialog,
            enableAppState
        )
    }
}
