/*
 * Draws either a countdown confirm label or a tab indicator, depending on the ordinal. One integer
 * state feeds both modes, so callers must pair it with the matching ordinal.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.TabPosition
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.platform.noInspectorInfo
import androidx.compose.ui.res.stringResource

// Ordinal 0 renders the countdown button label; any other ordinal renders the tab indicator,
// in which case the state holds the selected tab index.
internal class CountdownButtonContent(private val remainingSeconds: MutableIntState, private val ordinal: Int) {

    @Composable
    operator fun invoke(receiver: Any?) {
        when (ordinal) {
            0 -> {
                // Shows the platform OK string followed by the count, e.g. OK (5) with five
                // seconds left, and updates as the state changes.
                Text(text = stringResource(android.R.string.ok) + " (" + remainingSeconds.intValue + ")")
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val tabPositions = receiver as List<TabPosition>
                // The state must be a valid index into the positions, e.g. 0 to 2 for three tabs,
                // or get throws.
                val tabPosition = tabPositions.get(remainingSeconds.intValue)

                CustomTabIndicator(
                    Modifier.composed(inspectorInfo = noInspectorInfo) {
                        // Anchors the indicator at the bottom start, then shifts it by the tab's
                        // left edge and gives it the tab's width, so it sits under that tab.
                        fillMaxWidth()
                            .wrapContentSize(Alignment.BottomStart)
                            .offset(x = tabPosition.left)
                            .width(tabPosition.width)
                    }
                )
            }
        }
    }

}
