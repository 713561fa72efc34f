package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import android.content.Context
import androidx.compose.material.BottomSheetScaffoldState
import androidx.compose.runtime.MutableState
import com.pelmerio.mdm.PelmerioApp
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The apps manager's screen-action handler (classId 1 of RecomposeAndApplyChangesLambda). */
internal class AppsManagerActionsHandler(
    private val scope: CoroutineScope,
    private val filterText: MutableState<String>,
    private val sheetState: BottomSheetScaffoldState,
    private val selectedApps: MutableState<Map<String, Boolean>>,
    private val isRequestMode: MutableState<Boolean>,
    private val context: Context,
    private val isFabLoading: MutableState<Boolean>,
    private val isEnabling: MutableState<Boolean>
) : (AppsManagerScreenActions) -> Unit {

    override fun invoke(action: AppsManagerScreenActions) {
        when (action) {
                is AppsManagerScreenActions.FilterTextUpdated -> {
                    filterText.value = action.filterText
                }

                AppsManagerScreenActions.FABAction -> {
                    // Values map package name to the isReqAccess flag given when the app was
                    // selected.
                    if (selectedApps.value.isNotEmpty()) {
                        // Outside request mode a support e-mail is composed. In request mode the
                        // FAB effect runs instead.
                        if (!isRequestMode.value) {
                            // Compose a support e-mail listing the selected apps
                            val apps = selectedApps.value
                            // Entries flagged false are listed as having issues, and entries
                            // flagged true as disabled. For {a=false, b=true} the body lists "a"
                            // under issues, then a blank gap, then "b" under disabled with the
                            // reason request, ending in "Please assist."
                            val issueApps = apps.filter { !it.value }.keys.toList()
                            val disabledApps = apps.filter { it.value }.keys.toList()
                            val body = StringBuilder()
                            issueApps.takeIf { it.isNotEmpty() }?.let {
                                body.append(
                                    "The following applications are having issues:\n\n" +
                                        it.joinToString("\n") + "\n"
                                )
                            }
                            disabledApps.takeIf { it.isNotEmpty() }?.let {
                                // The blank gap goes in only when both lists are present.
                                if (issueApps.isNotEmpty()) {
                                    body.append("\n\n")
                                }
                                body.append(
                                    "The following applications are currently disabled:\n\n" +
                                        it.joinToString("\n") +
                                        "\n\nI request these applications to be enabled for the following reason:\n- PLEASE DESCRIBE THE REASON HERE -\n\n"
                                )
                            }
                            if (issueApps.isNotEmpty() || disabledApps.isNotEmpty()) {
                                body.append("\nPlease assist.")
                            }
                            val message = body.toString()
                            val subject = PelmerioApp.applicationContext().resources
                                .getString(R.string.title_support_email_apps) +
                                " - User: " + helper.filteringUsername
                            val email = helper.getSupportInfo(PelmerioApp.applicationContext().packageName).email
                            // The completion effect below is launched in both modes, but only when
                            // the selection is not empty.
                            helper.sendEmail(email, subject, message)
                        } else {
                            scope.launch(
                                block = AppsManagerScreenFabEffect(
                                    context = context,
                                    isFabLoading = isFabLoading,
                                    selectedApps = selectedApps
                                )
                            )
                        }
                        scope.launch(
                            block = AppsManagerScreenFabCompleteEffect()
                        )
                    }
                }

                AppsManagerScreenActions.SheetAction -> {
                    scope.launch(
                        block = AppsManagerScreenSheetEffect(
                            sheetState = sheetState
                        )
                    )
                }

                AppsManagerScreenActions.TabChanged -> {
                    scope.launch(
                        block = AppsManagerScreenTabEffect(
                            filterText = filterText
                        )
                    )
                }

                is AppsManagerScreenActions.AppItemSelected -> {
                    val selectedApps = appsViewModel.selectedApps
                    val packageName = action.packageName
                    // postValue updates asynchronously, so value still holds the old map until it
                    // is delivered. A null map matches neither branch, and the tap is ignored.
                    if (selectedApps.value?.containsKey(packageName) == true) {
                        // Already selected: deselect it
                        selectedApps.postValue(selectedApps.value?.minus(packageName))
                    } else if (selectedApps.value?.containsKey(packageName) == false) {
                        selectedApps.postValue(selectedApps.value?.plus(packageName to action.isReqAccess))
                    }
                }

                is AppsManagerScreenActions.AppItemEnable -> {
                    isEnabling.value = true
                    appsViewModel.reqEnableApp(action.packageName, action.isSystemApp)
                }

            }
        }
    }
