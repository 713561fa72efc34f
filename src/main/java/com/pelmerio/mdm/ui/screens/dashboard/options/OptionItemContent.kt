/*
 * A restart lambda that calls OptionItem again with the captured name and icon ids, window flag
 * and click callback, reusing its stored changed flags.
 */
package com.pelmerio.mdm.ui.screens.dashboard.options

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.Updater
import androidx.room.Room
import kotlin.jvm.internal.Lambda

/** Recomposes an option item with the arguments it was first composed with. */
class OptionItemContent(
    val nameId: Int,
    val iconId: Int,
    val isMediumSizeWindow: Boolean,
    val onClickAction: () -> Unit,
    val changed: Int,
) : Lambda<Unit>(2), (ComposerImpl, Int) -> Unit {
    override fun invoke(p1: ComposerImpl, p2: Int) {
        // Only the stored flags, with their lowest bit set, are passed on; p2 is not read.
        val updateChangedFlags = Updater.updateChangedFlags(changed or 1)
        Room.OptionItem(nameId, iconId, isMediumSizeWindow, onClickAction, p1, updateChangedFlags)
    }
}
