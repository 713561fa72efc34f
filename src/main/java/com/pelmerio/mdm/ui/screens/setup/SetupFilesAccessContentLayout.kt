/*
 * Draws a scrollable storage-access setup step with a title, a card holding a description chosen
 * by the caller, a tappable grant-permission row, and Back and Next buttons. The caller supplies
 * the scroll state, coroutine scope, permission state and callbacks, and invoke emits the layout.
 * Tapping the row or its checkbox first runs the permission-request callback and then launches a
 * scroll to the bottom in the given scope. Next is enabled only while isPermissionGranted is true,
 * so the buttons and checkbox redraw when that state changes.
 */
package com.pelmerio.mdm.ui.screens.setup

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.ui.MDMButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isPermissionGranted is only read here, never written, so the checkbox and Next change only when
 * other code updates that state.
 */
class SetupFilesAccessContentLayout(
    private val scrollState: androidx.compose.foundation.ScrollState,
    private val descTextResId: Int,
    private val onPermissionRequestPressed: () -> Unit,
    private val coroutineScope: CoroutineScope,
    private val isPermissionGranted: MutableState<Boolean>,
    private val onBackPressed: () -> Unit,
    private val onNextPressed: () -> Unit
) {

    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        // The whole page scrolls through scrollState. The end padding is zero here, and the inner
        // rows add their own right padding instead.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 20.dp, top = 20.dp, end = 0.dp, bottom = 20.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ){
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ){

                Text(
                    text = stringResource(R.string.title_storage_access),
                    style = MaterialTheme.typography.h4
                )

                Card(
                    modifier = Modifier.fillMaxWidth().padding(start = 0.dp, top = 20.dp, end = 0.dp, bottom = 0.dp)
                ){
                    Text(
                        text = stringResource(descTextResId),
                        textAlign = TextAlign.Start
                    )
                }

            }

            // Takes the leftover height so the permission row and buttons sit toward the bottom
            // when the content is shorter than the screen.
            Spacer(Modifier.weight(1f))

            // The whole row, including the label, is the tap target. It has no ripple and uses a
            // remembered interaction source, so the source survives recomposition.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(start = 0.dp, top = 0.dp, end = 30.dp, bottom = 0.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {
                            onPermissionRequestPressed()
                            coroutineScope.launch { scrollToEndFromPermissionRow(scrollState) }
                        }
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Does the same two steps as the row click, so tapping the box or the label
                // behaves alike. The new checked value is ignored.
                Checkbox(
                    checked = isPermissionGranted.value,
                    onCheckedChange = { _ ->
                        onPermissionRequestPressed()
                        coroutineScope.launch { scrollToEndFromCheckbox(scrollState) }
                    }
                )
                Text(
                    text = stringResource(id = R.string.cb_grant_permission),
                    fontSize = dimensionResource(R.dimen._12ssp).value.sp,
                    style = MaterialTheme.typography.body1
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                MDMButton(
                    text = stringResource(id = R.string.tv_back),

                    onClicked = onBackPressed
                )
                // The weighted spacer pushes Next to the right edge and keeps Back at the start.
                Spacer(modifier = Modifier.height(1.dp).weight(1f))
                // Reads the permission state during composition, so this button turns on as soon
                // as the grant is recorded.
                MDMButton(
                    text = stringResource(id = R.string.tv_next),
                    isEnabled = isPermissionGranted.value,
                    modifier = Modifier.padding(
                        start = 0.dp,
                        top = 0.dp,
                        end = 20.dp,
                        bottom = 0.dp
                    ),
                    onClicked = onNextPressed
                )
            }
        }
    }
}
