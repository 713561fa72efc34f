package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase
import kotlinx.coroutines.flow.first

/**
 * Returns the WhatsApp images policy value, falling back to the default policy config.
 */
suspend fun whatsAppImagesStatus(): Int {
    val policyConfig = AppDatabase.policyConfigRepository.getPolicyConfig().first()
    // Uses the default when the stored value is null; a null default throws.
    return policyConfig?._whatsappimages ?: (Preferences.defaultPolicyConfig._whatsappimages!!)
}
