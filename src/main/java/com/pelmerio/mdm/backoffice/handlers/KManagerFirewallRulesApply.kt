package com.pelmerio.mdm.backoffice.handlers

/**
 * Inlined at each call site; it suspends as long as firewallRulesClear does.
 */
@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun KManager.firewallRulesApply() {
    firewallRulesClear()
}
