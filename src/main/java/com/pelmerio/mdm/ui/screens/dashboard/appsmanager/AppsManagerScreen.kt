/*
 * Builds the Compose screen for managing apps: a search field, a filter button and three tabs that
 * list blocked, allowed and other apps, each fed by a GenericDataState flow from
 * AppsManagerViewModel. AppsManagerScreen collects the ViewModel's states and keeps the UI-only
 * state: filter text, filter options and dialog flag. It routes every user event through one
 * onAction lambda, which either updates that state or calls the ViewModel. Filter changes reach
 * the ViewModel through LaunchedEffect blocks keyed on the values, and the lists are refreshed on
 * resume. Selecting disabled apps shows a send button, which either starts a review request (its
 * result shown by RequestEnableDialog and closed by a countdown) or hands the selection to
 * AppsManagerActionsHandler.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.BottomSheetScaffold
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.Divider
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.RadioButton
import androidx.compose.material.Tab
import androidx.compose.material.TabRow
import androidx.compose.material.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.rememberBottomSheetScaffoldState
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelmerio.mdm.backoffice.Helper
import com.pelmerio.mdm.backoffice.LLog
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.DoOnLifecycleEvent
import com.pelmerio.mdm.ui.theme.MDMTheme
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent.inject

/**
 * Holds the screen's ViewModel at file level; AppsManagerScreen assigns it on every composition,
 * and reading it before that first assignment throws UninitializedPropertyAccessException.
 */
lateinit var appsViewModel: AppsManagerViewModel

/**
 * Resolved lazily from Koin the first time it is read, not when the file is loaded.
 */
internal val helper: Helper by inject(Helper::class.java)

/**
 * Renders one tab's body from its GenericDataState; declared on ColumnScope because every branch
 * uses weight(1f) to take the height left under the tabs. listType 0, 1 or 2 picks the header text
 * and click rules in AppItem, highlightTargets turns on checkboxes and request labels, and
 * focusing shows the send button that emits RequestEnableSelectedApps.
 */
@Composable
fun ColumnScope.AppsList(state: GenericDataState, listType: Int, selectedApps: List<AppListItemEntry.AppListEntry>, highlightTargets: Boolean,
                          focusing: Boolean, onAction: (AppsManagerAction) -> Unit
) {
    when(state) {
        is GenericDataState.HaveData -> {
            // Keeps only AppListEntry items from the untyped payload and turns an empty result
            // into null; a payload of three entries of other AppListItemEntry kinds therefore
            // draws no header and no rows, while the send button can still appear.
            val filteredData = (state.payload as List<*>).filterIsInstance<AppListItemEntry.AppListEntry>().ifEmpty { null }
            Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(bottom = 2.dp), contentAlignment = Alignment.TopStart) {
                if (filteredData != null) {
                        LazyColumn(contentPadding = PaddingValues(top = 6.dp), modifier = Modifier.fillMaxWidth().align(alignment = Alignment.TopCenter)) {
                            item {
                                AppItemHeader(listType)
                            }
                            items(filteredData) {
                                // Selection is decided by list membership, so it depends on
                                // AppListEntry equality matching the values held in the
                                // ViewModel's selected map.
                                AppItem(entry = it, listType = listType, highlightTargets = highlightTargets, selected = selectedApps.contains(it),
                                    onClickAppItem = { clicked, selected -> onAction(AppsManagerAction.AppSelectionChanged(clicked, selected)) })
                            }
                        }
                }
                // Drawn after the list inside the same Box, so the button floats over the rows at
                // the bottom end.
                if (focusing) {
                    Button(onClick = { onAction(AppsManagerAction.RequestEnableSelectedApps) }, modifier = Modifier.align(Alignment.BottomEnd).padding(bottom = 10.dp), colors = ButtonDefaults.buttonColors(backgroundColor = colorResource(R.color.colorAccent))) {
                        Icon(Icons.Filled.Send, contentDescription = null)
                    }
                }
            }
        }
        is GenericDataState.NoDataAvailable -> {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(text = stringResource(R.string.no_applications_match_the_supplied_filter_criteria),
                    modifier = Modifier.padding(horizontal = 10.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.h5)
            }
        }
        is GenericDataState.Loading -> {
            GenericLoading(Modifier.fillMaxWidth().weight(1f), stringResource(R.string.please_wait_while_the_list_of_apps_is_being_populated_with_data))
        }
        is GenericDataState.GotError -> {
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                Text(text = stringResource(R.string.an_error_occurred_while_obtaining_the_list_of_applications), textAlign = TextAlign.Center, style = MaterialTheme.typography.h5)
            }
            // Logs the failure, substituting a generic Throwable when the state carries no error.
            LLog.E(LLog.GetLogCategory(), "Error while loading apps list", state.err ?: Throwable("Unknown error"))
        }
        else -> {}
    }
}

/**
 * Root of the screen: reads the ViewModel's states, keeps filter text, filter options and the
 * dialog flag in remember, and lays out the filter sheet, the content and the dialog inside
 * MDMTheme.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun AppsManagerScreen() {
    // viewModel() returns the same instance for the same ViewModelStoreOwner, so reassigning on
    // each recomposition keeps the file-level reference pointing at one ViewModel.
    appsViewModel = viewModel()

    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    val blockedApps by appsViewModel.blockedApps.collectAsStateWithLifecycle()
    val allowedApps by appsViewModel.allowedApps.collectAsStateWithLifecycle()
    val otherApps by appsViewModel.otherApps.collectAsStateWithLifecycle()
    val requestEnableResult by appsViewModel.enableApp.collectAsStateWithLifecycle()
    // LiveData map of selected apps; it is an empty map until the first value arrives, which keeps
    // focusing false at start.
    val selectedApps by appsViewModel.selectedApps.observeAsState(emptyMap())
    // Starts false, so until the flow emits true a send press takes the AppsManagerActionsHandler
    // branch.
    val canRequestAppReview by appsViewModel.canRequestAppReview.collectAsStateWithLifecycle(initialValue = false)
    val appsAlreadyRequested by appsViewModel.appsAlreadyRequestedForReview.collectAsStateWithLifecycle()

    // Selected apps as a list, recomputed whenever the observed map changes
    val selectedAppsList by remember {
        derivedStateOf { selectedApps.values.filterIsInstance<AppListItemEntry.AppListEntry>() }
    }

    // Shared by the ShowFilterOptions action, which expands the sheet, and the sheet's onClose,
    // which collapses it.
    val filterBottomSheetState = rememberBottomSheetScaffoldState()
    var filterString by remember { mutableStateOf("") }
    var filterOptions by remember {
        mutableStateOf(AppsManagerFilterOptions())
    }
    var showRequestEnableDialog by remember { mutableStateOf(false) }
    // rememberUpdatedState stores the lambda built on each composition, so it sees the current
    // canRequestAppReview, appsAlreadyRequested, filterString and selectedApps rather than the
    // values from the first composition.
    val onAction by rememberUpdatedState<(AppsManagerAction) -> Unit> { action ->
        when (action) {
            is AppsManagerAction.FilterStringChanged -> filterString = action.value
            is AppsManagerAction.ShowFilterOptions -> coroutineScope.launch {
                // Expanding is a suspending animation, so it runs in the screen's coroutine scope.
                filterBottomSheetState.bottomSheetState.expand()
            }
            is AppsManagerAction.AppSelectionChanged -> appsViewModel.updateSelectedApps(action.entry, action.selected)
            is AppsManagerAction.RequestEnableSelectedApps -> if (canRequestAppReview) {
                // The dialog flag is set before the request so the dialog can show the Loading
                // state of enableApp while the request is pending, then its result.
                showRequestEnableDialog = true
                appsViewModel.requestEnableSelectedApps(context, appsAlreadyRequested)
            } else {
                // Outside request mode AppsManagerActionsHandler mails support the selected apps
                AppsManagerActionsHandler(coroutineScope, mutableStateOf(filterString), filterBottomSheetState,
                    mutableStateOf(selectedApps.mapValues { (it.value as AppListItemEntry.AppListEntry).appWithState.managedState == false }),
                    mutableStateOf(false), context, mutableStateOf(false), mutableStateOf(false))(AppsManagerScreenActions.FABAction)
            }
        }
    }
    MDMTheme(false) {
        // A sheetPeekHeight of zero hides the filter sheet completely while collapsed; it only
        // appears when ShowFilterOptions expands it.
        BottomSheetScaffold(
            sheetContent = {
                AppsManagerFilterBottomSheet(filterOptions, onClose = {
                    filterOptions = it
                    coroutineScope.launch { filterBottomSheetState.bottomSheetState.collapse() }
                })
            },
            scaffoldState = filterBottomSheetState,
            sheetPeekHeight = 0.dp
        ) {
            // focusing becomes true as soon as one app is in the selected map, which shows the
            // send button in the blocked and other tabs.
            AppsManagerScreenContent(
                blockedApps = blockedApps,
                allowedApps = allowedApps,
                otherApps = otherApps,
                selectedApps = selectedAppsList,
                canRequestAppReview = canRequestAppReview,
                filterString = filterString,
                focusing = selectedApps.isNotEmpty(),
                onAction = onAction
            )
            if (showRequestEnableDialog) {
                // The dialog reads requestEnableResult directly, so its text follows the ViewModel
                // from Loading to a result; its close callback only clears the flag.
                RequestEnableDialog(requestEnableResult) { showRequestEnableDialog = false }
            }
        }
    }

    // Reloads the app lists from the ViewModel on the ON_RESUME lifecycle event, through
    // DoOnLifecycleEvent.
    DoOnLifecycleEvent(LocalLifecycleOwner.current, Lifecycle.Event.ON_RESUME, null) {
        appsViewModel.refreshAppList()
    }

    // Re-runs whenever filterString changes, including the initial empty string on first
    // composition, so the ViewModel always holds the text shown in the field.
    LaunchedEffect(filterString) {
        appsViewModel.updateAppsListFilterString(filterString)
    }

    // Keyed on the options value; closing the sheet with the X hands back the same options object,
    // so the key does not change and the ViewModel is not called again.
    LaunchedEffect(filterOptions) {
        appsViewModel.updateAppsListFilterOptions(filterOptions)
    }
}

/**
 * One app row: the package name, an orange requested-for-review label when the app was already
 * requested and highlighting is on, and a checkbox for selectable apps. Tapping the card or the
 * checkbox reports the new selection through onClickAppItem.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
private fun AppItem(entry: AppListItemEntry.AppListEntry, listType: Int, highlightTargets: Boolean,
                    selected: Boolean, onClickAppItem: (AppListItemEntry.AppListEntry, Boolean) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Only a managedState equal to false counts as disabled, and only those rows can change
    // selection.
    val isDisabled = entry.appWithState.managedState == false
    Card(
        onClick = {
            // Only disabled apps, outside the allowed list, can be picked for enabling
            if (listType != 1 && isDisabled) {
                // The card toggles the current selection even when highlightTargets hides the
                // checkbox; for example, a tap on a selected disabled app in the other list
                // reports false and deselects it.
                coroutineScope.launch { onClickAppItem(entry, !selected) }
            }
        },
        modifier = Modifier
            .padding(vertical = 3.dp)
            .fillMaxWidth()
            .selectableGroup()
    ) {
        Row(modifier = Modifier.padding(horizontal = 7.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(text = entry.appWithState.app.packageName,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.body2
            )
            // The row label: shown when review requests are allowed
            if (entry.appWithState.wasRequested && highlightTargets) {
                Text(stringResource(R.string.requested_for_review), color = colorResource(R.color.strong_orange), style = MaterialTheme.typography.caption)
            }
            // The checkbox appears only when review requests are allowed (highlightTargets), outside
            // the allowed list, for disabled apps.
            if (listType != 1 && highlightTargets && isDisabled) {
                // The checkbox reports its own new value, which is the same as the card's
                // !selected toggle.
                Checkbox(checked = selected, onCheckedChange = { onClickAppItem(entry, it) })
            }
        }
    }
}

/**
 * Header card above each list: listType 0 shows the block title, and every other value, including
 * 2 for the other-apps list, shows the allow title.
 */
@Composable
private fun AppItemHeader(listType: Int) {
    Card(modifier = Modifier.padding(vertical = 3.dp),
        backgroundColor = MaterialTheme.colors.secondary) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(horizontal = 5.dp, vertical = 8.dp)) {
            Text(modifier = Modifier.padding(horizontal = 10.dp).weight(1f, fill = true), text = if (listType == 0) {
                stringResource(R.string.fragment_managed_apps_block_title)
            } else {
                stringResource(R.string.fragment_managed_apps_allow_title)
            }, style = MaterialTheme.typography.button.copy(fontSize = 15.sp))
        }
    }
}

/**
 * Filter sheet content that edits a local copy of the options. The radio buttons and checkboxes
 * change only that copy; Save hands the copy to onClose, while the close icon hands back the
 * options it was given and drops the edits.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppsManagerFilterBottomSheet(options: AppsManagerFilterOptions, modifier: Modifier = Modifier,
                                         onClose: (AppsManagerFilterOptions) -> Unit) {
    // remember has no key, so the copy is taken from options on first composition and is not reset
    // when options later changes.
    var state by remember { mutableStateOf(options) }
    Card(modifier = modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium.copy(bottomStart = CornerSize(0.dp), bottomEnd = CornerSize(0.dp)), elevation = 6.dp) {
        Column(modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colors.primary).padding(horizontal = 5.dp, vertical = 8.dp)) {
                Text(text = stringResource(R.string.your_filtering_policy), modifier = Modifier
                    .padding(horizontal = 5.dp)
                    .weight(1f, fill = true),
                    style = MaterialTheme.typography.h6.copy(color = MaterialTheme.colors.onPrimary)
                )
                Icon(
                    Icons.Filled.Close,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                        .clickable { onClose(options) },
                    tint = MaterialTheme.colors.onPrimary
                )
            }
            // Crossfade animates the policy description whenever the AppsFilter chosen in the
            // local copy changes.
            Crossfade(targetState = state) {
                when (it.appsManager) {
                    AppsFilter.BLOCK_ALLOWED -> {
                        Text(stringResource(id = R.string.your_filtering_policy_block_allowed), modifier = Modifier.padding(horizontal = 5.dp, vertical = 0.dp))
                    }
                    AppsFilter.ALLOW_BLOCKED -> {
                        Text(stringResource(id = R.string.your_filtering_policy_allow_blocked), modifier = Modifier.padding(horizontal = 5.dp, vertical = 0.dp))
                    }
                    AppsFilter.ALLOW_CONFIGURATIVE_FIRST -> {
                        Text(stringResource(id = R.string.your_filtering_policy_allow_configurative_first), modifier = Modifier.padding(horizontal = 5.dp, vertical = 0.dp))
                    }
                }
            }
            Divider(modifier = Modifier.padding(3.dp))
            Column(modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(horizontal = 10.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                AppsManagerRadioButton(
                    text = stringResource(id = R.string.filter_bottom_sheet_block_apps_action),
                    selected = { state.appsManager == AppsFilter.BLOCK_ALLOWED },
                    onClick = { state = state.copy(appsManager = AppsFilter.BLOCK_ALLOWED) }
                )
                AppsManagerRadioButton(
                    text = stringResource(id = R.string.filter_bottom_sheet_allow_apps_action),
                    selected = { state.appsManager == AppsFilter.ALLOW_BLOCKED },
                    onClick = { state = state.copy(appsManager = AppsFilter.ALLOW_BLOCKED) }
                )
                AppsManagerRadioButton(
                    text = stringResource(id = R.string.filter_bottom_sheet_allow_configurative_apps_for_editing_action),
                    selected = { state.appsManager == AppsFilter.ALLOW_CONFIGURATIVE_FIRST },
                    onClick = { state = state.copy(appsManager = AppsFilter.ALLOW_CONFIGURATIVE_FIRST) }
                )
            }
            Divider(modifier = Modifier.padding(top = 6.dp))
            Text(text = stringResource(R.string.fragment_apps_manager_filter_bottom_sheet_title),
                modifier = Modifier.padding(horizontal = 10.dp),
                style = MaterialTheme.typography.h6
            )
            // FlowRow wraps the six toggles onto as many lines as the width needs, and weight(1f)
            // lets each toggle stretch to fill its line.
            FlowRow(modifier = Modifier.fillMaxWidth(1f).wrapContentHeight().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(2.dp, Alignment.Start), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                LabelledCheckBox(checked = state.showBgSystemApps, onCheckedChange = { state = state.copy(showBgSystemApps = it) }, label = stringResource(id = R.string.filter_bottom_sheet_show_system), modifier = Modifier.weight(1f, fill = true))
                LabelledCheckBox(checked = state.showMenuIcons, onCheckedChange = { state = state.copy(showMenuIcons = it) }, label = stringResource(id = R.string.filter_bottom_sheet_show_menu_icons), modifier = Modifier.weight(1f, fill = true))
                LabelledCheckBox(checked = state.showIncludedWebsites, onCheckedChange = { state = state.copy(showIncludedWebsites = it) }, label = stringResource(id = R.string.filter_bottom_sheet_show_included_websites), modifier = Modifier.weight(1f, fill = true))
                LabelledCheckBox(checked = state.showExceptedWebsites, onCheckedChange = { state = state.copy(showExceptedWebsites = it) }, label = stringResource(id = R.string.filter_bottom_sheet_show_excepted_websites), modifier = Modifier.weight(1f, fill = true))
                LabelledCheckBox(checked = state.showIncludedWifi, onCheckedChange = { state = state.copy(showIncludedWifi = it) }, label = stringResource(id = R.string.filter_bottom_sheet_show_included_wifi), modifier = Modifier.weight(1f, fill = true))
                LabelledCheckBox(checked = state.showExceptedWifi, onCheckedChange = { state = state.copy(showExceptedWifi = it) }, label = stringResource(id = R.string.filter_bottom_sheet_show_excepted_wifi), modifier = Modifier.weight(1f, fill = true))
            }
            Row(modifier = Modifier.fillMaxWidth().wrapContentHeight(), horizontalArrangement = Arrangement.spacedBy(6.dp, alignment = Alignment.CenterHorizontally)) {
                // Save is the only path that passes the edited copy out of the sheet.
                Button(modifier = Modifier.padding(horizontal = 3.dp), onClick = { onClose(state) }) {
                    Text(text = stringResource(R.string.save))
                }
            }
        }
    }
}

/**
 * Radio row where the whole row is the click target: the Row carries selectable with the click and
 * selected state, and the RadioButton gets onClick null so it only shows the state. selected is a
 * lambda evaluated when this row composes.
 */
@Composable
private fun AppsManagerRadioButton(text: String, selected: () -> Boolean, onClick: () -> Unit) {
    val isSelected = selected()
    Row(
        modifier = Modifier.selectable(selected = isSelected, onClick = { onClick() }),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        RadioButton(
            selected = selected(),
            onClick = null
        )
        Text(text = text, style = MaterialTheme.typography.body2)
    }
}

/**
 * Screen body: title, subtitle, the search field with its filter button, the tab row and the list
 * for the chosen tab. It holds only the tab index; everything else comes in as parameters and
 * leaves as AppsManagerAction values.
 */
@Composable
private fun AppsManagerScreenContent(blockedApps: GenericDataState, allowedApps: GenericDataState,
                                     otherApps: GenericDataState, selectedApps: List<AppListItemEntry.AppListEntry>, canRequestAppReview: Boolean,
                                     filterString: String, focusing: Boolean, onAction: (AppsManagerAction) -> Unit) {
    val softwareKeyboardController = LocalSoftwareKeyboardController.current

    // Kept with remember, so the index returns to the blocked tab whenever this composable leaves
    // and re-enters composition.
    var selectedTabIndex by remember { mutableIntStateOf(0) }

    Column(modifier = Modifier
        .fillMaxSize()
        .padding(start = 20.dp, top = 10.dp, end = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = stringResource(R.string.your_apps_filtering_policy),
            style = MaterialTheme.typography.h5
        )

        Text(text = stringResource(R.string.apps_manager_subtitle),
            modifier = Modifier.padding(vertical = 6.dp),
            style = MaterialTheme.typography.subtitle1.copy(fontSize = 13.sp, lineHeight = 13.sp)
        )

        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
            TextField(
                value = filterString,
                onValueChange = { onAction(AppsManagerAction.FilterStringChanged(it)) },
                modifier =  Modifier.weight(1.0f),
                placeholder = { Icon(Icons.Filled.Search, contentDescription = null) },
                trailingIcon = {
                    if (filterString.isNotEmpty()) {
                        // Clearing sends an empty FilterStringChanged, which the screen passes on
                        // to the ViewModel as an empty filter.
                        IconButton(onClick = { onAction(AppsManagerAction.FilterStringChanged("")) }) {
                            Icon(Icons.Filled.Clear, contentDescription = null)
                        }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(4.dp),
                colors = TextFieldDefaults.textFieldColors(
                    backgroundColor = Color.White,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent
                )
            )
            // Hides the soft keyboard before the filter sheet opens over the screen.
            IconButton(onClick = {
                softwareKeyboardController?.hide()
                onAction(AppsManagerAction.ShowFilterOptions)
            }) {
                Icon(Icons.Filled.List, contentDescription = null)
            }
        }

        // tabIndicatorOffset moves the indicator to the selected tab's position, and
        // CustomTabIndicator draws it.
        TabRow(selectedTabIndex = selectedTabIndex, modifier = Modifier.fillMaxWidth(), backgroundColor = MaterialTheme.colors.surface, indicator = { tabPositions ->
            CustomTabIndicator(Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]))
        }) {
            // Three tabs: index 0 is blocked, 1 is allowed and any other index is other; the same
            // indices choose the list below.
            repeat(3) {
                Tab(selectedTabIndex == it, onClick = { selectedTabIndex = it },
                    text = {
                    val res = when (it) {
                        0 -> stringResource(R.string.fragment_menu_blocked_apps)
                        1 -> stringResource(R.string.fragment_menu_allowed_apps)
                        else -> stringResource(R.string.fragment_menu_other_apps)
                    }
                    Text(text = res, style = MaterialTheme.typography.subtitle1.copy(fontSize = 12.sp))
                })
            }
        }
        when (selectedTabIndex) {
            0 -> {
                AppsList(blockedApps, 0 /* LIST_TYPE_BLOCKED */,
                    selectedApps, canRequestAppReview, focusing, onAction)
            }
            1 -> {
                // The allowed list gets highlightTargets and focusing false and a no-op action, so
                // it never shows checkboxes, request labels or the send button.
                AppsList(allowedApps, 1 /* LIST_TYPE_ALLOWED */,
                    selectedApps, false, false, {})
            }
            else -> {
                AppsList(otherApps, 2 /* LIST_TYPE_OTHER */,
                    selectedApps, canRequestAppReview, focusing, onAction)
            }
        }
    }
}

/**
 * Button that shows a five-second countdown and calls onClick once, either when pressed or when
 * the count reaches zero. The enabled flag guards the automatic call: after a press it is false,
 * so reaching zero no longer calls onClick.
 */
@Composable
private fun CountdownButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    var countdown by remember { mutableIntStateOf(5) }
    var enabled by remember { mutableStateOf(true) }
    // Ticks down once per second and fires the action when it reaches zero
    LaunchedEffect(countdown) {
        // The effect restarts each time countdown changes, so every run waits one second and
        // decrements once: 5, 4, 3, 2, 1, 0 takes five seconds before the zero branch runs.
        if (countdown != 0) {
            kotlinx.coroutines.delay(1000)
            countdown -= 1
        } else if (enabled) {
            enabled = false
            onClick()
        }
    }
    // A press disables the button at once, so a second tap cannot call onClick again.
    Button(onClick = {
            enabled = false
            onClick()
        },
        modifier = modifier,
        enabled = enabled){
        Text(text = countdown.toString())
    }
}

/**
 * Indicator shape: fills the slot given by the tab row, inset by 5dp, and paints it as a rounded
 * primary-coloured block with no content.
 */
@Composable
private fun CustomTabIndicator(modifier: Modifier) {
    Column(
        modifier = modifier
            .fillMaxSize(1f)
            .padding(5.dp)
            .background(
                color = MaterialTheme.colors.primary,
                shape = RoundedCornerShape(4.dp)
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
    }
}

/**
 * Checkbox with a text label where the whole row toggles: the Checkbox gets onCheckedChange null,
 * and the row's clickable sends the inverse of checked.
 */
@Composable
private fun LabelledCheckBox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: String, modifier: Modifier) {
    val interactionSource = remember {
        MutableInteractionSource()
    }
    val indication = ripple(color = MaterialTheme.colors.primary)
    // clip comes before clickable so the ripple stays inside the small shape; requiredHeight fixes
    // the row at the theme's minimum button height.
    Row(modifier = modifier
        .clip(MaterialTheme.shapes.small)
        .clickable(indication = indication, interactionSource = interactionSource, onClick = { onCheckedChange(!checked) })
        .requiredHeight(ButtonDefaults.MinHeight)
        .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = checked, onCheckedChange = null)
        Spacer(modifier = Modifier.size(6.dp))
        Text(text = label)
    }
}

/**
 * Dialog for a request-enable result. The message follows the state: a loading text; a text for
 * each AppEnableResultState; the error's own message unless it is null or blank; or a generic
 * error for NoDataAvailable. Any other state shows only the title.
 */
@Composable
private fun RequestEnableDialog(state: GenericDataState, modifier: Modifier = Modifier, hideRequestEnableDialog: () -> Unit) {
    val message = when(state) {
        is GenericDataState.Loading -> stringResource(R.string.request_enable_loading_message)
        is GenericDataState.HaveData -> {
            // The payload is expected to be a Pair whose second element is an
            // AppEnableResultState; the first element is not read here.
            when((state.payload as Pair<*, *>).second as AppEnableResultState) {
                AppEnableResultState.REMAINS_DISABLED -> stringResource(R.string.app_cannot_be_enabled_error_message)
                AppEnableResultState.WILL_BE_ENABLED -> stringResource(R.string.app_will_be_enabled_message)
                AppEnableResultState.REQUESTED_FOR_REVIEW -> stringResource(R.string.app_sent_for_review_message)
            }
        }
        is GenericDataState.GotError -> {
            val errorMessage = state.message
            if (errorMessage.isNullOrBlank()) stringResource(R.string.app_enable_generic_error_message) else errorMessage
        }
        GenericDataState.NoDataAvailable -> stringResource(R.string.app_enable_generic_error_message)
        else -> null
    }
    // Dismissing by back or an outside tap calls the same hide callback as the countdown.
    Dialog(onDismissRequest = { hideRequestEnableDialog() }) {
        Card(modifier = modifier) {
            Column(modifier = Modifier.padding(horizontal = 3.dp, vertical = 5.dp),
                verticalArrangement = Arrangement.spacedBy(15.dp)) {
                Text(text = stringResource(R.string.your_filtering_policy), style = MaterialTheme.typography.h6)
                if (message != null) {
                    Text(message, modifier = Modifier.padding(horizontal = 3.dp), style = MaterialTheme.typography.body1)
                }
                // The close button enters composition only once the state leaves Loading, so its
                // countdown starts at 5 then and dismisses the dialog after five seconds unless it
                // is pressed first.
                if (state !is GenericDataState.Loading) {
                    CountdownButton(hideRequestEnableDialog)
                }
            }
        }
    }
}
