/*
 * Builds the body of a rounded dialog card whose lower part follows a GenericDataState. An
 * optional message sits on top, then a hint line filled with the please_wait string only while the
 * state is Loading. At the bottom, a fixed-height slot shows a progress spinner, an empty space,
 * or a CountdownButton that calls onResult.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelmerio.mdm.meshimer.R

@Composable
fun RequestEnableDialogContent(
    modifier: Modifier,
    message: String?, // Can be null if there's no message to show
    state: GenericDataState,
    onResult: () -> Unit
) {
    // The background is drawn before the padding is applied, so the 20dp inset falls inside the
    // coloured rounded shape. The card is at least 200dp tall.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 200.dp)
            .background(MaterialTheme.colors.background, RoundedCornerShape(16.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Display the message only if it's not null
        message?.let {
            Text(
                text = it,
                color = MaterialTheme.colors.onBackground,
                style = MaterialTheme.typography.h5,
                textAlign = TextAlign.Center
            )
        }

        // This Text is always composed, with empty text outside Loading, so the column keeps the
        // same children and 16dp gaps in every state.
        Text(
            text = if (state == GenericDataState.Loading)
                stringResource(R.string.please_wait) else "",
            color = MaterialTheme.colors.onBackground,
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )

        // At 52dp the box is slightly taller than the 50dp content, which keeps the bottom of the
        // card the same height whichever branch is shown.
        Box(
            modifier = Modifier.height(52.dp),
            contentAlignment = Alignment.Center
        ) {
            when (state) {
                GenericDataState.Loading -> {
                    CircularProgressIndicator(modifier = Modifier.size(50.dp))
                }
                GenericDataState.Idle -> {
                    // Idle reserves the spinner's 50dp but shows nothing, so in this state there
                    // is no action to take.
                    Spacer(Modifier.size(50.dp))
                }
                else -> {
                    // Every state other than Loading and Idle lands here, and this button's click
                    // is the only place onResult is passed on.
                    CountdownButton(
                        onClick = onResult
                    )
                }
            }
        }
    }
}
