package com.pelmerio.mdm.backoffice.handlers

/**
 * Inlined at each call site; it clears the rules in force, then applies the stored lists.
 */
@Suppress("NOTHING_TO_INLINE")
internal suspend inline fun KManager.firewallRulesApply() {
    firewallRulesClear()
    firewallRulesApply()
}
