package com.pelmerio.mdm.backoffice

import androidx.appcompat.app.TwilightManager
import kotlin.jvm.internal.Ref

/**
 * Recrea el TwilightManager y aplica su configuración; el resultado queda en [wasAllOk].
 */
internal suspend fun altUpdateTwilight(wasAllOk: Ref.BooleanRef) {
    TwilightManager.needsRefresh = true
    TwilightManager.needsRefresh = false
    TwilightManager.instance = TwilightManager()
    val twilightManager = TwilightManager.instance ?: TwilightManager()
    // wasAllOk holds only applyConfig's result and overwrites any value the caller set earlier.
    wasAllOk.element = twilightManager.applyConfig()
}
