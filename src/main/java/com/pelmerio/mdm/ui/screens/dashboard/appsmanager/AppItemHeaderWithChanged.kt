/*
 * Restart callback that Compose invokes to re-run AppItemHeader with the same string resource id,
 * forcing recomposition by setting the lowest changed bit.
 */
package com.pelmerio.mdm.ui.screens.dashboard.appsmanager

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Re-invokes AppItemHeader when its scope is recomposed.
class AppItemHeaderWithChanged(val textId: Int, val changed: Int) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, force: Int) {
        AppItemHeader(textId = textId, composer = composer, changed = updateChangedFlags(changed or 1))
    }
}
