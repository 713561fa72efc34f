/*
 * Loading placeholder: a spinner above a centred caption, stacked in a column whose two children
 * are 10 dp apart.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun GenericLoading(modifier: Modifier, text: String) {
    // CenterVertically inside spacedBy keeps the pair in the vertical middle when the column is
    // taller than its content.
    Column(modifier, Arrangement.spacedBy(10.dp, Alignment.CenterVertically), Alignment.CenterHorizontally) {
        CircularProgressIndicator()
        Text(text = text, textAlign = TextAlign.Center, style = MaterialTheme.typography.body1)
    }
}
