/*
 * A restart lambda that calls SimpleGrid again with the captured items, modifier, window flag, row
 * arrangement and option callback, so a restarted grid gets the same inputs as its first call.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.room.Room
import kotlin.jvm.internal.Lambda

/** Recomposes a simple grid with the arguments it was first composed with. */
class SimpleGridContent(
    val items: List<*>,
    val modifier: Modifier,
    val isMediumSizeWindow: Boolean,
    val rowArrangement: Arrangement.HorizontalOrVertical,
    val
    processOption: (DashboardOptionAction) -> Unit,
    val changed: Int,
) : Lambda<Unit>(2), (ComposerImpl, Int) -> Unit {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // The stored changed value has its lowest bit set before normalisation; the p2 argument
        // does not take part.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        Room.SimpleGrid(items, modifier, isMediumSizeWindow, rowArrangement, processOption, p1, updateChangedFlags)
    }
}
