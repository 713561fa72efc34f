/*
 * Reads _whatsappstatus from the first emitted policy config, else from
 * Preferences.defaultPolicyConfig, whose value must be non-null.
 */
package com.pelmerio.mdm.backoffice

import com.pelmerio.mdm.db.AppDatabase

import kotlinx.coroutines.flow.first

private suspend fun getWhatsAppStatusStatus() =
    AppDatabase.policyConfigRepository.getPolicyConfig().first()?._whatsappstatus ?: Preferences.defaultPolicyConfig._whatsappstatus!!
