package com.pelmerio.mdm.ui.screens.dashboard.options

import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.ComposerImpl
import androidx.room.Room
import kotlin.jvm.internal.Lambda

/** Lazy list item content that renders one [DashboardGroup] by its index. */
class DashboardGroupContent(
    val items: List<*>,
    val isMediumSizeWindow: Boolean,
    val
    processOption: (DashboardOptionAction) -> Unit,
) : Lambda<Unit>(4), (LazyItemScopeImpl, Int, ComposerImpl, Int) -> Unit {
    override fun invoke(p1: LazyItemScopeImpl, p2: Int, p3: ComposerImpl, p4: Int) {
        // Mark the scope and index as changed or unchanged unless the caller already did
        var dirty = p4
        // Only fills the scope's bits when the caller left them unset; 4 marks changed, 2
        // unchanged.
        if ((p4 and 0xe) == 0) {
            dirty = dirty or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 0x70) == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        // Skips only when the scope and index both report unchanged and the composer allows
        // skipping.
        if ((dirty and 0x2db) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
        } else {
            // Throws if the index is out of range or the element is not a DashboardGroup.
            val group = items[p2] as DashboardGroup
            Room.OptionGroup(group.nameId, isMediumSizeWindow, group.options, processOption, p3, 512)
        }
    }
}
