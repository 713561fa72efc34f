/*
 * Builds suspend blocks that the apps manager's action handler passes to scope.launch. Each block
 * captures the state it changes and does its work only when launched, so creating one has no
 * effect by itself.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import android.content.Context
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope

/** Request mode: the selected apps go to RequestAppReviewActivity. */
internal fun AppsManagerScreenFabEffect(
    context: Context,
    isFabLoading: MutableState<Boolean>,
    selectedApps: MutableState<Map<String, Boolean>>
): suspend CoroutineScope.() -> Unit = {
    isFabLoading.value = true
    RequestAppReview(context, mutableStateOf(appsViewModel.appsAlreadyRequestedForReview.value), selectedApps)
    isFabLoading.value = false
}

/**
 * Clears the selection; it is launched separately from the request effect, so nothing makes it
 * wait for that effect to finish.
 */
internal fun AppsManagerScreenFabCompleteEffect(): suspend CoroutineScope.() -> Unit = { clearSelectionsEffect() }

internal fun AppsManagerScreenSheetEffect(sheetState: BottomSheetScaffoldState): suspend CoroutineScope.() -> Unit =
    { appsManagerSheetActions(sheetState) }

/** A tab switch resets the search and the selection. */
internal fun AppsManagerScreenTabEffect(filterText: MutableState<String>): suspend CoroutineScope.() -> Unit = {
    filterText.value = ""
    clearSelectionsEffect()
}
