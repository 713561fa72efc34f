/*
 * A restart lambda that calls OptionGroup again with the name id, window flag, options and
 * callback it captured, along with the caller's stored changed flags.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.room.Room
import kotlin.jvm.internal.Lambda

/** Recomposes an option group with the arguments it was first composed with. */
class OptionGroupContent(
    val nameId: Int,
    val isMediumSizeWindow: Boolean,
    val options: List<DashboardOption>,
    val
    processOption: (DashboardOptionAction) -> Unit,
    val changed: Int,
) : Lambda<Unit>(2), (ComposerImpl, Int) -> Unit {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // Sets the lowest bit of the stored flags and lets the runtime normalise them; the
        // incoming p2 is ignored.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        Room.OptionGroup(nameId, isMediumSizeWindow, options, processOption, p1, updateChangedFlags)
    }
}
