/*
 * Turns a policy config flow into option groups and then a screen state, and renders that state as
 * a scrolling list of titled groups. Each group is laid out as a fixed-column grid of tappable
 * icon tiles. Tiles do not act on their own: a tap passes the option's action up through
 * processOption to the caller. Column count and icon size both depend on isMediumSizeWindow.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelmerio.mdm.db.entities.PolicyConfig
import com.pelmerio.mdm.db.repository.FilteringUserCollector
import com.pelmerio.mdm.meshimer.R
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/** The policy's option groups (FilteringUserCollector kind 7). */
@Suppress("UNCHECKED_CAST")
fun Flow<PolicyConfig?>.toOptionGroups(): Flow<List<DashboardGroup>> =
    flow { val c = FilteringUserCollector(this as FlowCollector<Any?>, 7); collect { c.emit(it) } }

/** The groups as a Loaded state (FilteringUserCollector kind 8). */
@Suppress("UNCHECKED_CAST")
fun Flow<List<DashboardGroup>>.toOptionsState(): Flow<DashboardOptionsState> =
    flow { val c = FilteringUserCollector(this as FlowCollector<Any?>, 8); collect { c.emit(it) } }

/** The options grid: one group after another, a spinner while Preparing. */
@Composable
fun DashboardOptionsGrid(state: DashboardOptionsState, isMediumSizeWindow: Boolean, processOption: (DashboardOptionAction) -> Unit) {
    when (state) {
        // While Preparing, only a centred spinner is shown.
        DashboardOptionsState.Preparing -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
        is DashboardOptionsState.Loaded -> LazyColumn(Modifier.fillMaxSize()) {
            // LazyColumn composes only the groups on screen, but each group's grid is a plain
            // Column and is composed in full.
            items(state.optionGroups.size) {
                val group = state.optionGroups[it]
                OptionGroup(group.nameId, isMediumSizeWindow, group.options, processOption)
            }
        }
    }
}

@Composable
fun OptionGroup(nameId: Int, isMediumSizeWindow: Boolean, options: List<DashboardOption>, processOption: (DashboardOptionAction) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        Text(stringResource(nameId), Modifier.padding(8.dp), colorResource(R.color.colorDashboardText), fontWeight = FontWeight.Bold)
        SimpleGrid(options, Modifier.fillMaxWidth(), isMediumSizeWindow, Arrangement.spacedBy(8.dp), processOption)
    }
}

@Composable
fun SimpleGrid(items: List<DashboardOption>, modifier: Modifier, isMediumSizeWindow: Boolean, rowArrangement: Arrangement.HorizontalOrVertical, processOption: (DashboardOptionAction) -> Unit) {
    // Four columns on medium windows, three otherwise.
    val columns = if (isMediumSizeWindow) 4 else 3
    Column(modifier, verticalArrangement = rowArrangement) {
        // chunked splits the options into rows of that size; for example, 7 options with 3 columns
        // give rows of 3, 3 and 1.
        items.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = rowArrangement) {
                row.forEach { option ->
                    Box(Modifier.weight(1f)) { OptionItem(option.nameId, option.iconId, isMediumSizeWindow) { processOption(option.action) } }
                }
                // Pads a short last row with weighted spacers so its tiles keep the width of a
                // full row; the row of 1 above gets 2 spacers.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
fun OptionItem(nameId: Int, iconId: Int, isMediumSizeWindow: Boolean, onClickAction: () -> Unit) {
    // clickable comes before padding, so the touch area includes the 8 dp padding around the tile.
    Column(Modifier.fillMaxWidth().clickable(onClick = onClickAction).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon grows from 48 dp to 64 dp on medium windows; with no content description, the
        // label below is the tile's only text.
        Icon(painterResource(iconId), null, Modifier.size(if (isMediumSizeWindow) 64.dp else 48.dp), colorResource(R.color.colorAccent))
        Text(stringResource(nameId), color = colorResource(R.color.colorDashboardText), textAlign = TextAlign.Center)
    }
}
